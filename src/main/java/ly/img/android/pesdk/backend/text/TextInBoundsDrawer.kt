package ly.img.android.pesdk.backend.text

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min

/**
 * Multi-line text in a [StaticLayout]. Its bounds are the glyph box (the union of the lines' glyph
 * outlines): [getRealBounds] gives that box at the origin and [draw] draws the glyph box's top-left
 * at the canvas origin.
 */
class TextInBoundsDrawer {

    /** Line spacing multiplier of the layout. */
    var lineHeight = 1f

    private var text: CharSequence = ""
    private var paint = TextPaint()
    private var alignment = Layout.Alignment.ALIGN_NORMAL
    /**
     * This stays 0 until setText is called with resetWidth.
     */
    private var lineWidth = 0
    /**
     * Set by setText. Calling draw before that throws.
     */
    private lateinit var layout: StaticLayout
    private val glyphBox = RectF()

    /**
     * Sets [text] drawn with [paint] (its text alignment becomes the alignment of the lines); with
     * [resetWidth] the line width becomes the text's one-line width, else the last width is kept.
     */
    fun setText(text: CharSequence, resetWidth: Boolean, paint: TextPaint) {
        this.text = text
        alignment = when (paint.textAlign) {
            Paint.Align.CENTER -> Layout.Alignment.ALIGN_CENTER
            Paint.Align.RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }
        // Layout places the lines itself and draws with a left-aligned paint.
        this.paint = TextPaint(paint).apply { textAlign = Paint.Align.LEFT }
        // Rounding up keeps the whole text on one line at an integer width.
        if (resetWidth) lineWidth = ceil(Layout.getDesiredWidth(text, this.paint)).toInt()
        createLayout(lineWidth)
    }

    /**
     * Breaks the text at the line width whose glyph box aspect (width / height) comes closest to
     * [aspect]. Tries every distinct breaking, from one line down to one word per line.
     */
    fun searchAndSetAspectFit(aspect: Float) {
        // Words are split only at spaces. Narrower widths than the widest word would break inside
        // a word, so that is the lower bound.
        val widestWord = text.split(' ').maxOf { paint.measureText(it) }
        var width = ceil(Layout.getDesiredWidth(text, paint)).toInt()
        var bestWidth = width
        var bestDifference = Float.MAX_VALUE
        // width drops by at least 1 each pass, so the loop ends.
        while (width >= widestWord) {
            createLayout(width)
            // An empty glyph box gives 0 / 0 = NaN, which never compares below bestDifference.
            val difference = abs(glyphBox.width() / glyphBox.height() - aspect)
            if (difference < bestDifference) {
                bestDifference = difference
                bestWidth = width
            }
            // The next narrower width that breaks at least one line differently.
            val widestLine = (0 until layout.lineCount).maxOf { layout.getLineWidth(it) }
            // For example, width 200 with a widest line of 173.4 gives 173. Every width from 174
            // to 200 breaks the lines the same way.
            width = min(width, ceil(widestLine).toInt()) - 1
        }
        // The last layout is the narrowest one tried, so the best one is built again.
        lineWidth = bestWidth
        createLayout(lineWidth)
    }

    /** Writes the glyph box, moved to the origin, into [rect] and returns it. */
    fun getRealBounds(rect: MultiRect): MultiRect {
        // Only the size is written. The glyph box's offset is removed in draw.
        rect.set(0f, 0f, glyphBox.width(), glyphBox.height())
        return rect
    }

    /** Draws the text with its glyph box's top-left at the canvas origin. */
    fun draw(canvas: Canvas) {
        canvas.save()
        // This moves the glyph box's top-left onto the origin, matching getRealBounds.
        canvas.translate(-glyphBox.left, -glyphBox.top)
        layout.draw(canvas)
        canvas.restore()
    }

    private fun createLayout(width: Int) {
        // StaticLayout.Builder needs API level 23.
        layout = StaticLayout.Builder.obtain(text, 0, text.length, paint, width)
            .setAlignment(alignment)
            .setLineSpacing(0f, lineHeight)
            .setIncludePad(false)
            .build()

        // Cleared so the previous layout's box does not remain.
        glyphBox.setEmpty()
        val path = Path()
        val lineBox = RectF()
        for (line in 0 until layout.lineCount) {
            val start = layout.getLineStart(line)
            // The visible end leaves trailing whitespace out, so it does not widen the box.
            val end = layout.getLineVisibleEnd(line)
            // Lines with no visible characters add no outline.
            if (start == end) continue
            // The path is placed at the line's left edge and baseline, where the layout draws that
            // line.
            paint.getTextPath(text.toString(), start, end, layout.getLineLeft(line), layout.getLineBaseline(line).toFloat(), path)
            path.computeBounds(lineBox, true)
            // On the first line the union sets the empty box to lineBox.
            glyphBox.union(lineBox)
        }
    }
}
