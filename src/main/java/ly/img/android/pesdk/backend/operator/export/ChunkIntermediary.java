package ly.img.android.pesdk.backend.operator.export;

import android.graphics.RectF;

/** Helpers for drawing the export in chunks. */
public class ChunkIntermediary {

    /** The corners of the rect as x, y pairs, clockwise from the top left. */
    public static float[] rectToShape(RectF rect) {
        // Eight floats. For example, rect (0, 0, 10, 5) gives [0,0, 10,0, 10,5, 0,5].
        return new float[]{
                rect.left, rect.top,
                rect.right, rect.top,
                rect.right, rect.bottom,
                rect.left, rect.bottom
        };
    }
}
