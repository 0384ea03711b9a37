/*
 * A RectF with a shared pool and in-place size helpers. obtain takes a rect from the pool under
 * its lock and empties it, or makes a new one. recycle returns a rect to the pool unless it was
 * made with permanent() or read from a parcel. Most mutators change the rect itself and return it,
 * so calls can be chained.
 */
package ly.img.android.pesdk.backend.model.chunk;

import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayDeque;

import ly.img.android.pesdk.backend.model.constant.RectEdge;

/**
 * A pooled {@link RectF} with size helpers. {@link #obtain()} reuses recycled rects; a rect made
 * with {@link #permanent()} is never handed out again by the pool.
 */
public class MultiRect extends RectF implements Parcelable {

    /**
     * push and poll both work at the head, so the most recently recycled rect is reused first; all
     * access locks the deque.
     */
    private static final ArrayDeque<MultiRect> POOL = new ArrayDeque<>();

    private boolean isRecyclable = true;

    protected MultiRect() {
        super();
    }

    /**
     * setEmpty clears the bounds a recycled rect still carries from its last use.
     */
    public static MultiRect obtain() {
        MultiRect rect;
        synchronized (POOL) {
            rect = POOL.poll();
        }
        if (rect == null) {
            rect = new MultiRect();
        } else {
            rect.setEmpty();
        }
        return rect;
    }

    public static MultiRect obtain(RectF source) {
        MultiRect rect = obtain();
        rect.set(source);
        return rect;
    }

    public static MultiRect obtain(Rect source) {
        MultiRect rect = obtain();
        rect.set(source);
        return rect;
    }

    public static MultiRect obtain(float left, float top, float right, float bottom) {
        MultiRect rect = obtain();
        rect.set(left, top, right, bottom);
        return rect;
    }

    public static MultiRect obtain(int left, int top, int right, int bottom) {
        return obtain((float) left, (float) top, (float) right, (float) bottom);
    }

    public static MultiRect permanent() {
        MultiRect rect = new MultiRect();
        rect.isRecyclable = false;
        return rect;
    }

    /**
     * After recycling, the caller must stop using the rect, since the next obtain may hand it out
     * and clear it.
     */
    public void recycle() {
        if (isRecyclable) {
            synchronized (POOL) {
                POOL.push(this);
            }
        }
    }

    /**
     * The largest rect with the aspect width:height that fits into maxWidth by maxHeight, centred
     * on that area.
     */
    public static MultiRect generateCenteredRect(double width, double height, double maxWidth, double maxHeight) {
        // Example: 1200 by 800 into 1080 by 1080 gives scale min(0.9, 1.35) = 0.9, a 1080 by 720
        // fit, left 0, top 180, so the rect is (0, 180, 1080, 900).
        double scale = Math.min(maxWidth / width, maxHeight / height);
        double fitWidth = width * scale;
        double fitHeight = height * scale;
        double left = (maxWidth - fitWidth) / 2d;
        double top = (maxHeight - fitHeight) / 2d;
        return obtain((float) left, (float) top, (float) (left + fitWidth), (float) (top + fitHeight));
    }

    public float getWidth() {
        return width();
    }

    /**
     * Keeps left fixed and moves right.
     */
    public void setWidth(float width) {
        right = left + width;
    }

    public float getHeight() {
        return height();
    }

    public void setHeight(float height) {
        bottom = top + height;
    }

    /**
     * A zero height gives Infinity, or NaN when the width is also zero.
     */
    public double getAspect() {
        return width() / (double) height();
    }

    public void setTop(float top) {
        this.top = top;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public MultiRect scaleSize(float scale) {
        return scaleSize(scale, scale);
    }

    /**
     * Scales the coordinates about the origin, not the centre: (10,10,20,20) scaled by 2 becomes
     * (20,20,40,40).
     */
    public MultiRect scaleSize(float scaleX, float scaleY) {
        left *= scaleX;
        right *= scaleX;
        top *= scaleY;
        bottom *= scaleY;
        return this;
    }

    /**
     * A negative margin shrinks the rect.
     */
    public MultiRect addMargin(float margin) {
        left -= margin;
        top -= margin;
        right += margin;
        bottom += margin;
        return this;
    }

    /** Grows the rect about its centre, so it is at least size by size. */
    public void setMinSize(float size) {
        // Example: (0,0,10,40) with size 20 has centre x 5, so it becomes (-5,0,15,40); its height
        // already exceeds 20 and stays.
        if (width() < size) {
            float centerX = centerX();
            left = centerX - size / 2f;
            right = centerX + size / 2f;
        }
        if (height() < size) {
            float centerY = centerY();
            top = centerY - size / 2f;
            bottom = centerY + size / 2f;
        }
    }

    /**
     * Returns a new {x, y} array on each call.
     */
    public float[] getEdgePos(RectEdge edge) {
        switch (edge) {
            case TOP_LEFT:
                return new float[]{left, top};
            case TOP_RIGHT:
                return new float[]{right, top};
            case BOTTOM_RIGHT:
                return new float[]{right, bottom};
            case BOTTOM_LEFT:
                return new float[]{left, bottom};
            default:
                throw new IllegalArgumentException("Unknown edge " + edge);
        }
    }

    public Rect getRounded() {
        Rect rect = new Rect();
        round(rect);
        return rect;
    }

    public static final Creator<MultiRect> CREATOR = new Creator<MultiRect>() {
        @Override
        public MultiRect createFromParcel(Parcel in) {
            // A rect read from a parcel is permanent, so recycle never puts it in the pool.
            MultiRect rect = permanent();
            rect.readFromParcel(in);
            return rect;
        }

        @Override
        public MultiRect[] newArray(int size) {
            return new MultiRect[size];
        }
    };
}
