package ly.img.android.pesdk.backend.text_design.kotlin_extension

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF

/**
 * Draws [text] with [paint] so that its glyph bounds (the bounds of the text's outline, measured
 * with the paint's size and alignment) fill [frame]. With [keepAspect] the text is scaled
 * uniformly, as large as fits, and centred in the frame; otherwise it is stretched to fill it.
 */
fun Canvas.drawTextAccurateInFrame(text: String, paint: Paint, frame: RectF, keepAspect: Boolean = false) {
    val path = Path()
    // The outline is built at baseline y = 0, the same point drawText uses below, so the bounds
    // match the drawn glyphs.
    paint.getTextPath(text, 0, text.length, 0f, 0f, path)
    val bounds = RectF()
    path.computeBounds(bounds, true)
    // Empty or blank text has empty bounds. Nothing is drawn, and no zero-size source rect reaches
    // setRectToRect.
    if (bounds.isEmpty) return

    val matrix = Matrix()
    // For example, bounds of 100 × 20 in a 50 × 50 frame: CENTER scales both by 0.5 to 50 × 10,
    // centred. FILL scales by 0.5 and 2.5.
    matrix.setRectToRect(bounds, frame, if (keepAspect) Matrix.ScaleToFit.CENTER else Matrix.ScaleToFit.FILL)
    save()
    concat(matrix)
    drawText(text, 0f, 0f, paint)
    restore()
}
