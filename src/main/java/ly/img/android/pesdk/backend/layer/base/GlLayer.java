package ly.img.android.pesdk.backend.layer.base;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.concurrent.atomic.AtomicInteger;

import ly.img.android.PESDK;
import ly.img.android.pesdk.backend.model.chunk.Transformation;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.TransformSettings;
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * Base of a layer drawn by GL with a UI overlay. It keeps copies of the {@link EditorShowState}'s
 * stage and image-to-screen transformation: {@link #transformationUiSafe} follows the show state's
 * events while attached, {@link #transformationGlSafe} and {@link #stage} are refreshed at the
 * start of each GL frame (the stage also on show state events). All are valid from the
 * constructor on. While attached, a horizontal flip of the image calls {@link #onFlipImage}.
 */
public abstract class GlLayer implements LayerI {

    /**
     * Written from show state events and from GL frames. Each write goes through copyShowState
     * under the show state's lock.
     */
    protected final Rect stage = new Rect();
    protected final Transformation transformationUiSafe = Transformation.permanent();
    protected final Transformation transformationGlSafe = Transformation.permanent();
    protected final EditorShowState showState;
    protected final float uiDensity;

    private final StateHandler stateHandler;
    private final TransformSettings transformSettings;
    /**
     * Atomic, so render may be called from any thread. The count only grows.
     */
    private final AtomicInteger renderRequests = new AtomicInteger();
    private boolean willDrawUi = false;
    private boolean glIsSetUp = false;

    private final EventListenerInterface<TransformSettings.Event> transformListener =
            new EventListenerInterface<TransformSettings.Event>() {
                @Override
                public void onStateChangeEvent(TransformSettings.Event event) {
                    // Other transform events are ignored.
                    if (event == TransformSettings.Event.HORIZONTAL_FLIP) {
                        onFlipImage(transformSettings);
                    }
                }
            };

    private final EventListenerInterface<EditorShowState.Event> showStateListener =
            new EventListenerInterface<EditorShowState.Event>() {
                @Override
                public void onStateChangeEvent(EditorShowState.Event event) {
                    // Any show state event recopies both the transformation and the stage,
                    // IMAGE_RECT included.
                    copyShowState(transformationUiSafe);
                }
            };

    public GlLayer(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
        this.showState = stateHandler.getStateModel(EditorShowState.class);
        this.transformSettings = stateHandler.getStateModel(TransformSettings.class);
        // Reads resources through PESDK, so PESDK.init must have run before a layer is made.
        this.uiDensity = getResources().getDisplayMetrics().density;
        // Both copies are filled here, so they hold valid values before attach and before the
        // first frame.
        copyShowState(transformationUiSafe);
        copyShowState(transformationGlSafe);
    }

    /** Copies the show state's transformation into the given one, and its stage into stage. */
    private void copyShowState(Transformation transformation) {
        // Uses the same monitor as EditorShowState's setters, so no half-written value is read.
        synchronized (showState) {
            transformation.set(showState.getTransformation());
            stage.set(showState.getStage());
        }
    }

    public StateHandler getStateHandler() {
        return stateHandler;
    }

    public Resources getResources() {
        return PESDK.getAppResource();
    }

    public void setWillDrawUi(boolean willDrawUi) {
        this.willDrawUi = willDrawUi;
    }

    public boolean willDrawUi() {
        return willDrawUi;
    }

    /** Asks the host for a new frame; any thread. */
    public void render() {
        renderRequests.incrementAndGet();
    }

    @Override
    public int getRenderRequestCount() {
        return renderRequests.get();
    }

    @Override
    public void attach() {
        // Recopied because changes made while detached were not followed.
        copyShowState(transformationUiSafe);
        // The listeners are registered before the hook runs, so events sent from onAttachedToUI
        // already reach this layer.
        transformSettings.addCallback(transformListener);
        showState.addCallback(showStateListener);
        onAttachedToUI(stateHandler);
    }

    @Override
    public void detach() {
        // The listeners are removed before the hook runs, so no event reaches the layer during or
        // after teardown.
        transformSettings.removeCallback(transformListener);
        showState.removeCallback(showStateListener);
        onDetachedFromUI(stateHandler);
    }

    @Override
    public void drawGlFrame() {
        if (!glIsSetUp) {
            // Set before glSetup runs, so a glSetup that throws is not run again on later frames.
            glIsSetUp = true;
            glSetup();
        }
        // Refreshed once per frame, before drawing, so UI-thread events can't change the GL copy
        // in the middle of a frame.
        copyShowState(transformationGlSafe);
        onDrawLayer();
    }

    @Override
    public void onActivated() {
    }

    @Override
    public void onDeactivated() {
    }

    @Override
    public void onDrawUI(Canvas canvas) {
    }

    protected void onAttachedToUI(StateHandler stateHandler) {
    }

    protected void onDetachedFromUI(StateHandler stateHandler) {
    }

    /** Called when the image's horizontal flip changes while attached. */
    protected void onFlipImage(TransformSettings transformSettings) {
    }

    /** Makes the GL objects; called once, before the first {@link #onDrawLayer()}. */
    public abstract void glSetup();

    /** Draws the layer in the current GL frame. */
    protected abstract void onDrawLayer();

    @Override
    public abstract void onMotionEvent(TransformedMotionEvent event);
}
