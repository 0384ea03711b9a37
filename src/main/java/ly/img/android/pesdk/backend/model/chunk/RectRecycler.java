/*
 * A shared pool of plain Rects. obtain pops the most recently recycled rect and empties it, or
 * makes a new one. recycle accepts any rect, so the caller must stop using it afterwards.
 */
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Rect;

import java.util.ArrayDeque;

/** A pool of {@link Rect}s. */
public class RectRecycler {

    private static final ArrayDeque<Rect> POOL = new ArrayDeque<>();

    public static Rect obtain() {
        Rect rect;
        synchronized (POOL) {
            rect = POOL.poll();
        }
        if (rect == null) {
            return new Rect();
        }
        rect.setEmpty();
        return rect;
    }

    public static void recycle(Rect rect) {
        synchronized (POOL) {
            POOL.push(rect);
        }
    }
}
