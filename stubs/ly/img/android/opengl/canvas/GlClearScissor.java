// Stand-in for the GL scissor of the GPU renderer (not rebuilt): it keeps the scissor rect and
// stage size it is given, so a run can read where a fill would be limited to.
package ly.img.android.opengl.canvas;

import android.graphics.RectF;

/** Keeps the scissor region (stage coordinates) and stage size; enable/disable touch no GPU. */
public class GlClearScissor {

    private final RectF rect = new RectF();
    private int stageWidth;
    private int stageHeight;

    public GlClearScissor set(RectF rect, int stageWidth, int stageHeight) {
        this.rect.set(rect);
        this.stageWidth = stageWidth;
        this.stageHeight = stageHeight;
        return this;
    }

    public void enable() {
    }

    public void disable() {
    }

    public RectF getRect() {
        return rect;
    }

    public int getStageWidth() {
        return stageWidth;
    }

    public int getStageHeight() {
        return stageHeight;
    }
}
