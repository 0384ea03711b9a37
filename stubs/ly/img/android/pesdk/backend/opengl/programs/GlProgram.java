// Stand-in for the common base of the GL shader programs (GPU renderer, not rebuilt): it counts
// the draws made with the program, so a run can tell that it would have drawn.
package ly.img.android.pesdk.backend.opengl.programs;

/** A shader program; counts the draws made while it was enabled on a quad. */
public abstract class GlProgram {

    private int drawCount = 0;

    /** Called by the quad's draw(). */
    public void onDraw() {
        drawCount++;
    }

    public int getDrawCount() {
        return drawCount;
    }
}
