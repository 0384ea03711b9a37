// Stand-in for the GL program drawing a sticker texture (GPU renderer, not rebuilt): it keeps the
// texture, colour matrix and uniforms it is given, so a run can read what would be drawn.
package ly.img.android.pesdk.backend.opengl.programs;

import android.graphics.ColorMatrix;

import ly.img.android.opengl.textures.GlCanvasTexture;

/** Draws a texture through a colour matrix; outside the range rect the outside colour is used. */
public class GlProgramStickerDraw extends GlProgram {

    private boolean useDynamicInput = false;
    private GlCanvasTexture image;
    private final ColorMatrix colorMatrix = new ColorMatrix();
    private final float[] outsideLineColor = new float[4];
    private float outsideLineAspect = 1f;
    private final float[] outsideRangeRect = new float[4];

    public void setUseDynamicInput(boolean useDynamicInput) {
        this.useDynamicInput = useDynamicInput;
    }

    public void setUniformImage(GlCanvasTexture image) {
        this.image = image;
    }

    /** The matrix is copied. */
    public void setAndroidColorMatrix(ColorMatrix colorMatrix) {
        this.colorMatrix.set(colorMatrix);
    }

    /** RGBA, 0..1. */
    public void setUniformOutsideLineColor(float[] rgba) {
        System.arraycopy(rgba, 0, outsideLineColor, 0, 4);
    }

    public void setUniformOutsideLineAspect(float aspect) {
        outsideLineAspect = aspect;
    }

    /** Centre and size of the range, as fractions of the stage. */
    public void setUniformOutsideRangeRect(float x, float y, float width, float height) {
        outsideRangeRect[0] = x;
        outsideRangeRect[1] = y;
        outsideRangeRect[2] = width;
        outsideRangeRect[3] = height;
    }

    public boolean isUseDynamicInput() {
        return useDynamicInput;
    }

    public GlCanvasTexture getUniformImage() {
        return image;
    }

    public ColorMatrix getColorMatrix() {
        return colorMatrix;
    }

    public float[] getOutsideLineColor() {
        return outsideLineColor;
    }

    public float getOutsideLineAspect() {
        return outsideLineAspect;
    }

    /** x, y, width, height. */
    public float[] getOutsideRangeRect() {
        return outsideRangeRect;
    }
}
