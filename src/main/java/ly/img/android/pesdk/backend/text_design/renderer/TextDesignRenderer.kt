package ly.img.android.pesdk.backend.text_design.renderer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked

/**
 * Lays out a text design at a reference width and draws it at any width in one colour, plain or
 * inverted (a fill of the colour with the design cut out). The layout is made in layout units
 * (the reference width) and scaled when drawn. Methods are synchronized, so a worker thread and
 * the export may share one renderer.
 */
class TextDesignRenderer(private val stateHandler: StateHandler) {

    private var layoutData: TextDesignLayoutData? = null
    /**
     * Kept so that every draw seeds a fresh PseudoRandom the same way, and repeated draws of the
     * background match.
     */
    private var seed = 0L

    val hasLayout: Boolean
        @Synchronized get() = layoutData != null

    /**
     * Lays out [text] with [design] and [seed]; the same seed gives the same layout and drawing.
     */
    @Synchronized
    fun createLayout(design: TextDesign, text: String, seed: Long) {
        // The design is bound and seeded before it generates, so one seed always gives the same
        // layout.
        design.bindStateHandler(stateHandler)
        design.setSeed(seed)
        this.seed = seed
        // Always laid out at REFERENCE_WIDTH; drawToCanvas scales from there.
        layoutData = design.generateLayoutData(text, REFERENCE_WIDTH)
    }

    /**
     * Width / height of the laid-out design.
     */
    @Synchronized
    fun calculateAspect(): Float {
        // Throws when createLayout has not run; check hasLayout first.
        val data = layoutData!!
        return data.width / layoutHeight(data)
    }

    /**
     * Draws the design scaled to [width], with its top-left corner at the canvas origin.
     */
    @Synchronized
    fun drawToCanvas(canvas: Canvas, width: Float, color: Int, inverted: Boolean) {
        val data = layoutData!!
        val layoutWidth = data.width
        val layoutHeight = layoutHeight(data)
        // For example, a width of 250 on a layout 1000 wide gives a scale of 0.25, which applies
        // to every layout unit below.
        val scale = width / layoutWidth

        canvas.save()
        canvas.scale(scale, scale)
        if (inverted) {
            // Inverted: the whole design rect is filled first, and the design is then cut out of
            // it.
            canvas.drawRect(0f, 0f, layoutWidth, layoutHeight, Paint().also { it.color = color })
            val cutPaint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT) }
            // When restored, this layer is composited with DST_OUT, so wherever the design has
            // alpha the fill beneath is removed; the colour the design draws in does not matter.
            canvas.saveLayer(0f, 0f, layoutWidth, layoutHeight, cutPaint)
            drawDesign(canvas, data, layoutHeight, color, true)
            canvas.restore()
        } else {
            drawDesign(canvas, data, layoutHeight, color, false)
        }
        canvas.restore()
    }

    private fun drawDesign(canvas: Canvas, data: TextDesignLayoutData, layoutHeight: Float, color: Int, inverted: Boolean) {
        val layoutWidth = data.width
        val insets = data.relativeInsets

        // A new generator with the same seed each time, so the background comes out the same on
        // every draw.
        data.background?.render(
            canvas,
            SizeValue(layoutWidth, layoutHeight),
            insets,
            color,
            PseudoRandom().also { it.seed = seed }
        )

        // Insets are fractions of the width; for example, a top inset of 0.05 at width 1000 starts
        // the first row at 50.
        var top = insets.top * layoutWidth
        for (row in data.rows) {
            // Rows take the colour on every draw, so a colour change needs no new layout.
            row.attributes.textColor = color
            if (row is TextDesignRowMasked) {
                row.backgroundColor = color
                row.isUsedInInvertedLayout = inverted
            }
            canvas.save()
            canvas.translate(insets.left * layoutWidth, top)
            // Each row in its own layer, so a row's cut-out only sees what that row drew.
            canvas.saveLayer(null, null)
            row.willRender(canvas)
            row.render(canvas)
            row.didRender(canvas)
            canvas.restore()
            canvas.restore()
            // Must agree with layoutHeight: the row height plus one line spacing per row.
            top += row.size.height + data.relativeLineSpacing * layoutWidth
        }
    }

    /**
     * Top and bottom insets (relative to the width), the rows, and the line spacing (relative to
     * the width) between them.
     */
    private fun layoutHeight(data: TextDesignLayoutData): Float {
        val width = data.width
        var height = (data.relativeInsets.top + data.relativeInsets.bottom) * width
        data.rows.forEach { height += it.size.height }
        // Spacing goes only between rows: n rows have n - 1 gaps. With no rows, the height is just
        // the insets.
        if (data.rows.size > 1) {
            height += (data.rows.size - 1) * data.relativeLineSpacing * width
        }
        return height
    }

    companion object {
        private const val REFERENCE_WIDTH = 1000f
    }
}
