// Stand-in for the GL program that fills the inverted text design's colour around the cut-out
// (GPU renderer, not rebuilt): it keeps the colour uniform it is given.
package ly.img.android.pesdk.backend.opengl.programs;

/** Fills its quad with the background colour, except the cut-out. */
public class GlProgramTextDesignColorCut extends GlProgram {

    private final float[] backgroundColor = new float[4];

    /** RGBA, 0..1. */
    public void setUniformBackground_color(float r, float g, float b, float a) {
        backgroundColor[0] = r;
        backgroundColor[1] = g;
        backgroundColor[2] = b;
        backgroundColor[3] = a;
    }

    /** r, g, b, a. */
    public float[] getBackgroundColor() {
        return backgroundColor;
    }
}
