package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.ScaleXSpan
import kotlin.LazyThreadSafetyMode
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.config.FontAsset

/** This is a Text rendering helper that can measure Fonts and render them into [Path].*/
class DrawableFont(val font: Typeface) {

    /** this is a helper to render a glyph into a path. This is only for measuring. */
    val dummyMeasurePath by lazy(LazyThreadSafetyMode.NONE) {
        // Shared scratch path that getTextPath overwrites on every boundsOf call, so callers must
        // read the bounds before the next measurement.
        Path()
    }
    /**
     * This is a small Paint object that can be configure to measure text and also render text.
     */
    val paint: TextPaint by lazy(LazyThreadSafetyMode.NONE) {
        // Lazy without synchronization: this paint and its textSize and textAlign are mutated by
        // every measuring call, so one instance must not be used from several threads at once.
        TextPaint().apply {
            typeface = font
            isAntiAlias = true
            isFilterBitmap = true
            textAlign = Paint.Align.LEFT
        }
    }

    /** Get a new configured [TextPaint] and the options to modify it before it is returned*/
    fun createTextPaint(params: Paint.() -> Unit = {}): TextPaint = TextPaint().apply {
        typeface     = font
        isAntiAlias  = true
        isFilterBitmap = true
        textAlign    = Paint.Align.LEFT

        // Runs after the defaults, so the block can override typeface, anti-aliasing or alignment.
        params.invoke(this)
    }

    /**
     * This will provide the [Paint.FontMetrics] for the given [fontSize].
     */
    fun fontMetrics(fontSize: Float): Paint.FontMetrics {
        paint.apply {
            textSize   = fontSize
            // Alignment is reset because boundsOf may have left the shared paint at CENTER or
            // RIGHT.
            textAlign  = Paint.Align.LEFT
        }

        // The metrics reflect the textSize set just above; a later call with another size changes
        // the shared paint.
        return paint.fontMetrics
    }

    /**
     * This will provide the approximate bounds of [str] with the given [fontSize],
     * written into [destinationRect].
     */
    fun approximatelyBoundsOf(str: String, fontSize: Float, destinationRect: Rect = RectRecycler.obtain()): Rect {
        paint.apply {
            textSize = fontSize
            getTextBounds(str, 0, str.length, destinationRect)
            // Bounds are measured before the alignment reset, so they use whatever alignment the
            // previous call left on the paint.
            textAlign = Paint.Align.LEFT
        }

        return destinationRect
    }

    /** This computes the path bounds of [str] into [destinationRect]; the height is scaled by [lineSpacing]. */
    fun boundsOf(
        str: String,
        fontSize: Float,
        destinationRect: MultiRect = MultiRect.obtain(),
        lineSpacing: Float = 1f,
        alignment: Paint.Align = Paint.Align.LEFT
    ): MultiRect {
        paint.apply {
            textSize = fontSize
            textAlign = alignment
        }
        // The path starts at x = 0, so with CENTER alignment the bounds span negative x; for a
        // 100px wide string left is about -50.
        paint.getTextPath(str, 0, str.length, 0f, 0f, dummyMeasurePath)
        dummyMeasurePath.computeBounds(destinationRect, true)
        if (lineSpacing != 1f) {
            // Only the height is scaled; a 40px tall result with lineSpacing 1.5 becomes 60px.
            destinationRect.height *= lineSpacing
        }

        return destinationRect
    }

    /** This measures the width of [str] at the given [size] */
    fun widthOf(str: String, size: Float): Float {
        paint.textSize = size
        return paint.measureText(str)
    }

    companion object {
        const val NON_BREAKING_SPACE = "\u00A0"

        /** This creates a [Spannable] as a [SpannableStringBuilder] and inserts a non breaking space
         * between all characters, each scaled by [letterSpace] with a [ScaleXSpan]. */
        @Suppress("MemberVisibilityCanPrivate", "unused") // Public API
        @JvmStatic
        fun letterSpaceSpanable(text: CharSequence, letterSpace: Float): Spannable {
            @Suppress("NAME_SHADOWING")
            val text = if (text is SpannableStringBuilder) text else SpannableStringBuilder(text)

            // Walks backwards so each insertion does not shift positions still to be visited;
            // "abc" becomes "a b c" with two inserted spaces, and text of length 0 or 1 is left
            // unchanged.
            for (index in text.length - 1 downTo 1) {
                // The span covers just the inserted space, so letterSpace sets that gap as a
                // fraction of a normal non-breaking space width.
                text.insert(index, NON_BREAKING_SPACE).setSpan(
                    ScaleXSpan(letterSpace), index, index + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            return text
        }

    }

    constructor(font: FontAsset) : this(font.typeface)
}
