// Stand-in for the GL quad of the GPU renderer (not rebuilt): it keeps the shape and texture
// placement it is given and counts draws on the enabled program, so a run can read what would be
// drawn.
package ly.img.android.opengl.canvas;

import android.graphics.Matrix;
import android.graphics.RectF;

import ly.img.android.pesdk.backend.opengl.programs.GlProgram;
import ly.img.android.pesdk.backend.operator.export.ChunkIntermediary;

/** A quad: its corners on the stage, its texture placement and the program drawing it. */
public class GlLayerRect {

    private float[] shape = new float[8];
    private int stageWidth;
    private int stageHeight;
    private final RectF backgroundRect = new RectF();
    private Matrix backgroundMatrix;
    private final RectF backgroundTextureRect = new RectF();
    private GlProgram program;

    /** The quad is the rect mapped by the matrix, in stage pixels. */
    public void setShape(RectF rect, Matrix matrix, int stageWidth, int stageHeight) {
        shape = ChunkIntermediary.rectToShape(rect);
        matrix.mapPoints(shape);
        this.stageWidth = stageWidth;
        this.stageHeight = stageHeight;
    }

    /** Kept as given: the rect, its matrix (may be null) and the texture rect placed over it. */
    public void setBackgroundTexture(RectF rect, Matrix matrix, RectF textureRect) {
        backgroundRect.set(rect);
        backgroundMatrix = matrix == null ? null : new Matrix(matrix);
        backgroundTextureRect.set(textureRect);
    }

    public void enable(GlProgram program) {
        this.program = program;
    }

    /** Counts a draw on the enabled program. */
    public void draw() {
        program.onDraw();
    }

    public void disable() {
        program = null;
    }

    /** Corners top left, top right, bottom right, bottom left as x, y pairs, in stage pixels. */
    public float[] getShape() {
        return shape;
    }

    public int getStageWidth() {
        return stageWidth;
    }

    public int getStageHeight() {
        return stageHeight;
    }

    public RectF getBackgroundRect() {
        return backgroundRect;
    }

    public Matrix getBackgroundMatrix() {
        return backgroundMatrix;
    }

    public RectF getBackgroundTextureRect() {
        return backgroundTextureRect;
    }
}
