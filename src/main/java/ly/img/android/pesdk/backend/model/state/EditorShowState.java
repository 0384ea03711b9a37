package ly.img.android.pesdk.backend.model.state;

import android.graphics.Matrix;
import android.graphics.Rect;

import ly.img.android.pesdk.annotations.StateEvents;
import ly.img.android.pesdk.backend.model.chunk.MultiRect;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.manager.Settings;

/**
 * What the editor shows, as the host sets it: the stage (the drawing area on screen), the image
 * rect in image pixels and the image-to-screen transformation.
 */
public class EditorShowState extends Settings<EditorShowState.Event> {

    @StateEvents
    public enum Event {
        STAGE,
        IMAGE_RECT,
        TRANSFORMATION
    }

    private final Rect stage = new Rect();
    private final Rect imageRect = new Rect();
    /**
     * Permanent, so the pool never hands this matrix to another caller.
     */
    private final Transformation transformation = Transformation.permanent();

    public EditorShowState() {
        super(Event.class);
    }

    /** Sets the stage and sends STAGE. */
    public void setStage(Rect stage) {
        // Locks the monitor GlLayer's copyShowState also takes. The event is sent after the lock
        // is released, when the new value is already in place.
        synchronized (this) {
            this.stage.set(stage);
        }
        notifyPropertyChanged(Event.STAGE);
    }

    /** Sets the image rect, in image pixels, and sends IMAGE_RECT. */
    public void setImageRect(Rect imageRect) {
        synchronized (this) {
            this.imageRect.set(imageRect);
        }
        notifyPropertyChanged(Event.IMAGE_RECT);
    }

    /** Sets the image-to-screen transformation and sends TRANSFORMATION. */
    public void setTransformation(Matrix transformation) {
        synchronized (this) {
            this.transformation.set(transformation);
        }
        notifyPropertyChanged(Event.TRANSFORMATION);
    }

    /** The stage (the kept rect, updated by setStage). */
    public Rect getStage() {
        // This is the live rect. Readers should hold this object's lock, as GlLayer does, and must
        // not write to it.
        return stage;
    }

    /** The image-to-screen transformation (the kept one, updated by setTransformation). */
    public Transformation getTransformation() {
        return transformation;
    }

    /**
     * The image rect mapped through the given transformation and intersected with the stage, in
     * stage coordinates; empty when the image is off the stage. Written into and returns out.
     */
    public synchronized MultiRect getVisibleImageRegion(Transformation transformation, MultiRect out) {
        // Example: image 1200 x 800, scale 0.9 plus an x offset of 100, stage 1080 x 720. The
        // mapped rect (100, 0, 1180, 720) is cut to (100, 0, 1080, 720).
        out.set(imageRect);
        transformation.mapRect(out);
        if (!out.intersect(stage.left, stage.top, stage.right, stage.bottom)) {
            // intersect leaves out unchanged when there is no overlap, so it is emptied
            // explicitly.
            out.setEmpty();
        }
        return out;
    }
}
