package ly.img.android.pesdk.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** Decodes bitmaps. */
public class BitmapFactoryUtils {

    /** Decodes a drawable resource at its own pixel size, as ARGB_8888. */
    public static Bitmap decodeResource(Resources resources, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Without this, the resource would be scaled to the screen density instead of keeping its
        // own pixel size.
        options.inScaled = false;
        // This is a preference, which the decoder may not follow.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeResource(resources, resourceId, options);
    }
}
