package ly.img.android.pesdk.utils;

/** Small maths helpers. */
public class MathUtils {

    /** The angle in degrees, wrapped into 0 (inclusive) to 360 (exclusive). */
    public static float wrapTo360(float angle) {
        // Java's % keeps the sign of the angle: -30 gives -30, and adding 360 makes 330; 370 gives
        // 10.
        float wrapped = angle % 360f + (angle < 0 ? 360f : 0f);
        // A tiny negative angle rounds up to 360, which is 0.
        return wrapped >= 360f ? 0f : wrapped;
    }
}
