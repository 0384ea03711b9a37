/*
 * Wraps a drawable resource id and decodes its bitmap on first request, then reuses it. Asking for
 * the size forces that decode. Parceling carries only the id, so a copy read from a parcel decodes
 * its own bitmap when first used.
 */
package ly.img.android.pesdk.backend.decoder;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.ImageSize;
import ly.img.android.pesdk.utils.BitmapFactoryUtils;

/**
 * An image from the app's drawable resources. Nothing is decoded when it is created (presets are
 * made in static initialisers); the bitmap is decoded on first use and kept.
 */
public class ImageSource implements Parcelable {

    @DrawableRes
    private final int resourceId;
    private Bitmap bitmap;

    protected ImageSource(@DrawableRes int resourceId) {
        this.resourceId = resourceId;
    }

    public static ImageSource create(@DrawableRes int resourceId) {
        return new ImageSource(resourceId);
    }

    /**
     * Synchronized, so concurrent first calls decode once. If decoding yields null, the next call
     * tries again.
     */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            bitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), resourceId);
        }
        return bitmap;
    }

    public ImageSize getSize() {
        Bitmap bitmap = getBitmap();
        return new ImageSize(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id is written; a decoded bitmap is not sent.
        dest.writeInt(resourceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ImageSource> CREATOR = new Creator<ImageSource>() {
        @Override
        public ImageSource createFromParcel(Parcel in) {
            return new ImageSource(in.readInt());
        }

        @Override
        public ImageSource[] newArray(int size) {
            return new ImageSource[size];
        }
    };
}
