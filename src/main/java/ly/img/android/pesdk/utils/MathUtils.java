package ly.img.android.pesdk.utils;

/** Small maths helpers. */
public class MathUtils {

    /** The angle in degrees, wrapped into 0 (inclusive) to 360 (exclusive). */
    public static float wrapTo360(float angle) {
        float wrapped = angle % 360f;
        return wrapped < 0 ? wrapped + 360f : wrapped;
    }
}
