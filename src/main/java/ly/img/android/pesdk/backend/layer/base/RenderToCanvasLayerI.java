package ly.img.android.pesdk.backend.layer.base;

import android.graphics.Canvas;
import android.graphics.Rect;

import ly.img.android.pesdk.backend.model.chunk.Transformation;

/**
 * A layer that can draw itself for export into one chunk of the full-resolution image.
 */
public interface RenderToCanvasLayerI {

    /**
     * @param canvas          the chunk's canvas
     * @param fullImageRegion the whole image in image pixels
     * @param destRegion      the chunk's region, in canvas coordinates
     * @param transformation  maps image pixels to canvas coordinates
     */
    void renderToCanvas(Canvas canvas, Rect fullImageRegion, Rect destRegion, Transformation transformation);
}
