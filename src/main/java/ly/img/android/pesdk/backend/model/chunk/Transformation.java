package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayDeque;

/**
 * A pooled {@link Matrix} with helpers for scale and rotation. {@link #obtain()} reuses recycled
 * matrices; one made with {@link #permanent()} is never handed out again by the pool.
 */
public class Transformation extends Matrix {

    private static final ArrayDeque<Transformation> POOL = new ArrayDeque<>();

    private boolean isRecyclable = true;

    protected Transformation() {
        super();
    }

    public static Transformation permanent() {
        Transformation transformation = new Transformation();
        transformation.isRecyclable = false;
        return transformation;
    }

    public static Transformation obtain() {
        Transformation transformation;
        synchronized (POOL) {
            transformation = POOL.poll();
        }
        if (transformation == null) {
            transformation = new Transformation();
        } else {
            // Reset to the identity so that a reused matrix equals a new one.
            transformation.reset();
        }
        return transformation;
    }

    public static Transformation obtain(Matrix copyFrom) {
        Transformation transformation = obtain();
        transformation.set(copyFrom);
        return transformation;
    }

    public Transformation obtainInverted() {
        Transformation inverted = obtain();
        // If this matrix can't be inverted, invert leaves the target untouched, so the identity
        // from obtain is returned.
        invert(inverted);
        return inverted;
    }

    public void recycle() {
        if (isRecyclable) {
            synchronized (POOL) {
                POOL.push(this);
            }
        }
    }

    /** The scale of a unit length, whatever the rotation. */
    public float getScale() {
        // For a uniform scale of 0.9 this gives 0.9 at any rotation.
        return mapRadius(1f);
    }

    /** The rotation in degrees. */
    public float getRotation() {
        float[] values = new float[9];
        getValues(values);
        // Example: a 90° rotation has skew-y 1 and scale-x 0, so atan2 gives 90.
        return (float) Math.toDegrees(Math.atan2(values[Matrix.MSKEW_Y], values[Matrix.MSCALE_X]));
    }

    /** Maps an angle in degrees into this transformation's space. */
    public float mapRotation(float rotation) {
        return rotation + getRotation();
    }

    /** Maps the rect through this matrix, in place: its bounds after the mapping. */
    public void mapRectInside(RectF rect, boolean inPlace) {
        mapRect(rect);
    }
}
