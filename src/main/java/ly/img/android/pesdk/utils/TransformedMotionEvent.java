package ly.img.android.pesdk.utils;

import android.graphics.Matrix;
import android.view.MotionEvent;

/**
 * A {@link MotionEvent} seen through a screen-to-image transformation. The layer sees one event at
 * a time, so the gesture state (pointer count and pointer positions at the last checkpoint, in
 * screen coordinates) is kept statically from event to event; touch events come on the main
 * thread only.
 */
public class TransformedMotionEvent {

    /**
     * Static state, shared by all instances; it is updated only by the public constructor.
     */
    private static int lastPointerCount = 0;
    private static float[] checkpointScreenPositions = new float[0];

    private final Matrix screenToImage;
    private final float[] screenPositions;
    private final boolean isCheckpoint;
    private float[] fixedCenterPoint = null;

    /**
     * @param event         the event in screen coordinates; its positions are copied
     * @param screenToImage maps screen coordinates to image coordinates; it is copied
     */
    public TransformedMotionEvent(MotionEvent event, Matrix screenToImage) {
        int pointerCount = event.getPointerCount();
        screenPositions = new float[pointerCount * 2];
        for (int i = 0; i < pointerCount; i++) {
            screenPositions[i * 2] = event.getX(i);
            screenPositions[i * 2 + 1] = event.getY(i);
        }
        this.screenToImage = new Matrix(screenToImage);

        // For example, a second finger going down is a checkpoint, so later moves are measured
        // from where both fingers were at that moment.
        isCheckpoint = event.getActionMasked() == MotionEvent.ACTION_DOWN || pointerCount != lastPointerCount;
        lastPointerCount = pointerCount;
        if (isCheckpoint) {
            // A copy of this event's positions, kept for the events that follow.
            checkpointScreenPositions = screenPositions.clone();
        }
    }

    /**
     * Shares the positions and leaves the static checkpoint state unchanged; only the matrix
     * differs.
     */
    private TransformedMotionEvent(TransformedMotionEvent source, Matrix screenToImage) {
        this.screenToImage = screenToImage;
        this.screenPositions = source.screenPositions;
        this.isCheckpoint = source.isCheckpoint;
    }

    /** True when a gesture starts or its pointer count changed with this event. */
    public boolean isCheckpoint() {
        return isCheckpoint;
    }

    /** Position of pointer i in image coordinates, as a new array. */
    public float[] getPosition(int i) {
        float[] position = {screenPositions[i * 2], screenPositions[i * 2 + 1]};
        screenToImage.mapPoints(position);
        return position;
    }

    /** The same event in screen coordinates. */
    public TransformedMotionEvent getScreenEvent() {
        return new TransformedMotionEvent(this, new Matrix());
    }

    /**
     * Scale and angle of the transform difference are then measured from this point (in this
     * event's coordinates) to pointer 0, and no move is reported.
     */
    public void setFixedCenterPoint(float x, float y) {
        fixedCenterPoint = new float[]{x, y};
    }

    /**
     * The change since the last checkpoint, in this event's coordinates. One pointer: a move. Two
     * or more: the move of the midpoint of pointers 0 and 1, the ratio of their distances and the
     * change of their angle in degrees. With a fixed centre point, scale and angle come from the
     * centre to pointer 0 and the move is 0. {@code distance} is the current distance of the two
     * pointers (or centre and pointer 0) in screen pixels; 0 for one pointer without centre.
     */
    public TransformDiff getTransformDifference() {
        TransformDiff diff = new TransformDiff();
        // Both sets of points go through this event's matrix, so the difference is in current
        // coordinates even if the matrix changed since the checkpoint.
        float[] now = mapped(screenPositions);
        float[] start = mapped(checkpointScreenPositions);
        // Both sets are needed; when the count changes, the event is a checkpoint and start equals
        // now, so the difference is zero.
        boolean twoPointers = now.length >= 4 && start.length >= 4;

        if (fixedCenterPoint != null) {
            float cx = fixedCenterPoint[0];
            float cy = fixedCenterPoint[1];
            diff.scale = ratio(distance(cx, cy, now[0], now[1]), distance(cx, cy, start[0], start[1]));
            diff.angleDiff = angle(cx, cy, now[0], now[1]) - angle(cx, cy, start[0], start[1]);

            float[] screenCenter = {cx, cy};
            Matrix imageToScreen = new Matrix();
            // The distance is reported in screen pixels, so the centre is mapped back from this
            // event's coordinates.
            screenToImage.invert(imageToScreen);
            imageToScreen.mapPoints(screenCenter);
            diff.distance = distance(screenCenter[0], screenCenter[1], screenPositions[0], screenPositions[1]);
        } else if (twoPointers) {
            diff.xDiff = (now[0] + now[2]) / 2f - (start[0] + start[2]) / 2f;
            diff.yDiff = (now[1] + now[3]) / 2f - (start[1] + start[3]) / 2f;
            // For example, fingers 100 apart at the checkpoint and 150 apart now give a scale of
            // 1.5.
            diff.scale = ratio(distance(now[0], now[1], now[2], now[3]), distance(start[0], start[1], start[2], start[3]));
            // Not wrapped: atan2 lies in -180..180, so crossing that line makes the difference
            // jump by about 360.
            diff.angleDiff = angle(now[0], now[1], now[2], now[3]) - angle(start[0], start[1], start[2], start[3]);
            diff.distance = distance(screenPositions[0], screenPositions[1], screenPositions[2], screenPositions[3]);
        } else {
            diff.xDiff = now[0] - start[0];
            diff.yDiff = now[1] - start[1];
        }
        return diff;
    }

    private float[] mapped(float[] screen) {
        float[] points = screen.clone();
        screenToImage.mapPoints(points);
        return points;
    }

    private static float ratio(float now, float start) {
        // Pointers at the same spot at the checkpoint give 1 instead of a division by zero.
        return start == 0 ? 1f : now / start;
    }

    private static float angle(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /** The angle in degrees that an arc of {@code dp * density} pixels spans at that radius. */
    public static float calcSnapArea(float distance, float dp, float density) {
        // Arc length over radius gives radians; for example, 10 dp at density 2 and distance 200
        // give 0.1 rad, about 5.73 degrees.
        return (float) Math.toDegrees((dp * density) / distance);
    }

    /**
     * Angles within snapArea of a snap point become that point; the rest of each gap between two
     * points is stretched over the whole gap, so the mapping has no jump. Angles are taken modulo
     * 360 from the first point; the gap after the last point ends at the first point + 360.
     */
    public static float mapToSnapSystem(float angle, float[] sortedSnapPoints, float snapArea) {
        float first = sortedSnapPoints[0];
        // Brings the angle into first .. first + 360, the range the gaps cover.
        angle = first + MathUtils.wrapTo360(angle - first);
        for (int i = 0; i < sortedSnapPoints.length; i++) {
            float a = sortedSnapPoints[i];
            float b = i + 1 < sortedSnapPoints.length ? sortedSnapPoints[i + 1] : first + 360f;
            if (angle >= a && angle <= b) {
                float gap = b - a;
                // Near a, or in a gap too small to stretch and nearer a: snaps to a.
                if (angle <= a + snapArea || gap <= 2 * snapArea && angle - a <= b - angle) {
                    return a;
                } else if (angle >= b - snapArea || gap <= 2 * snapArea) {
                    return b;
                }
                // For example, points 0 and 90 with snapArea 10: 10 gives 0, 80 gives 90, 20 gives
                // 10 x 90 / 70, about 12.86, and 45 stays 45.
                return a + (angle - a - snapArea) * gap / (gap - 2 * snapArea);
            }
        }
        return angle;
    }

    /** The inverse of {@link #mapToSnapSystem}; a snap point maps to itself. */
    public static float mapFromSnapSystem(float angle, float[] sortedSnapPoints, float snapArea) {
        float first = sortedSnapPoints[0];
        angle = first + MathUtils.wrapTo360(angle - first);
        for (int i = 0; i < sortedSnapPoints.length; i++) {
            float a = sortedSnapPoints[i];
            float b = i + 1 < sortedSnapPoints.length ? sortedSnapPoints[i + 1] : first + 360f;
            if (angle >= a && angle < b) {
                float gap = b - a;
                // Inside a gap too small to stretch, every angle maps out to a gap end, so any
                // angle here is returned unchanged.
                if (angle == a || gap <= 2 * snapArea) {
                    return angle;
                }
                // The inverse of the stretch: 12.86 gives 10 + 12.86 x 70 / 90, that is 20.
                return a + snapArea + (angle - a) * (gap - 2 * snapArea) / gap;
            }
        }
        return angle;
    }

    /** A transform difference; see {@link #getTransformDifference()}. */
    public static class TransformDiff {
        public float xDiff = 0f;
        public float yDiff = 0f;
        public float angleDiff = 0f;
        public float scale = 1f;
        /**
         * Stays 0 for one pointer without a centre.
         */
        public float distance = 0f;

        /** Nothing is pooled; kept so callers can hand the difference back. */
        public void recycle() {
        }
    }
}
