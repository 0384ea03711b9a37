// Stand-in for the GL texture filled through a Canvas (GPU renderer, not rebuilt): it keeps an
// ARGB_8888 bitmap of the set size that lockCanvas() draws into, so a run can read the texture.
package ly.img.android.opengl.textures;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/** A texture held as a bitmap; setSize makes a new one when the size changes. */
public class GlCanvasTexture {

    private Bitmap bitmap;
    private int filter;
    private int wrap;

    public GlCanvasTexture(int width, int height) {
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    /** Sampling: the GL filter and wrap modes, kept as given. */
    public void setBehave(int filter, int wrap) {
        this.filter = filter;
        this.wrap = wrap;
    }

    public void setSize(int width, int height) {
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
    }

    /** A canvas drawing into the texture's bitmap. */
    public Canvas lockCanvas() {
        return new Canvas(bitmap);
    }

    public void unlock() {
    }

    public int getTextureWidth() {
        return bitmap.getWidth();
    }

    public int getTextureHeight() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getFilter() {
        return filter;
    }

    public int getWrap() {
        return wrap;
    }
}
