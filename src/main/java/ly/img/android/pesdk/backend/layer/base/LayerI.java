package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Canvas;

import ly.img.android.pesdk.utils.TransformedMotionEvent;

/**
 * A layer as the host sees it: attached to and detached from the UI, drawn as a GL frame and on
 * the UI canvas, fed with touch, activated and deactivated, and asking for new frames.
 */
public interface LayerI {

    /** Starts listening to the state and calls the layer's attach hook. */
    void attach();

    /** Stops listening to the state and calls the layer's detach hook. */
    void detach();

    /** Draws one GL frame (set up on the first one). */
    void drawGlFrame();

    /** Draws the UI overlay. */
    void onDrawUI(Canvas canvas);

    /**
     * Touch input, already given as a TransformedMotionEvent.
     */
    void onMotionEvent(TransformedMotionEvent event);

    /**
     * An empty hook in GlLayer.
     */
    void onActivated();

    /**
     * An empty hook in GlLayer.
     */
    void onDeactivated();

    /** How often the layer has asked for a new frame so far. */
    int getRenderRequestCount();
}
