/*
 * An immutable pixel size; ZERO gives one shared empty size.
 */
package ly.img.android.pesdk.backend.model;

/** A width and height in pixels. */
public class ImageSize {

    public static final ImageSize ZERO = new ImageSize(0, 0);

    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
