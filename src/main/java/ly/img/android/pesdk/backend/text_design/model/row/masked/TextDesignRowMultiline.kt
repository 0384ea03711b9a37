package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.annotation.Size
import android.text.TextPaint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text.TextInBoundsDrawer
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.Float3
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.height
import ly.img.android.pesdk.kotlin_extension.width
import kotlin.math.min

/**
 * This Implementation of TextDesignRow shows a Multiline Text
 *
 * @property centerOffset Defines the offset of the text from the vertical center, relative to the text height.
 * This is only effected when the alignment is set to [Paint.Align.CENTER] and
 * the row [centeredVertically] is false. Default is 0f.
 * @property sizeToFitContent The size of this row can be effected by the value.
 * Set to true this row will fit its content, set to false will align to the defined size of this Row.
 * Default is false.
 * @property textScaleFactor Scale factor applied to the text relative to the available row width.
 * Default is 0.95f
 * @property minimumHeight With this parameter the minimum height of the Row will be defined,
 * the row can not be smaller than the value. Default is 0f.
 * @property centeredVertically Centers the text within the actual row. Any Align or centerOffset will be ignored than.
 * Default is false.
 * @property lineHeightRatio Line spacing multiplier of the text lines. Default is 1f.
 */
open class TextDesignRowMultiline internal constructor(words: Words,
                                                       width: Float,
                                                       attributes: TextDesignAttributes,
                                                       image: ImageSource?,
                                                       imageInsets: MultiRect,
                                                       capInsets: Rect? = null,
                                                       backgroundColor: Int,
                                                       var centerOffset: Float = 0f,
                                                       var sizeToFitContent: Boolean = false,
                                                       var textScaleFactor: Float = 0.95f,
                                                       var minimumHeight: Float = 0f,
                                                       var centeredVertically: Boolean = false,
                                                       val lineHeightRatio: Float = 1f)
    : TextDesignRowMasked(words, width, attributes, image, imageInsets, capInsets, backgroundColor) {

    private val textInBoundsDrawer: TextInBoundsDrawer by lazy { TextInBoundsDrawer().apply { lineHeight = lineHeightRatio } }

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        val layoutElement = TextDesignElement(words[0], textFrame, attributes.font)

        // Lay out the element at the reference font size
        layoutElement.frame.set(textFrame(layoutElement, 1000f))

        // A height of 1 or less counts as undefined, so the row then takes its height from the
        // laid-out text plus the top and bottom insets.
        if (sizeToFitContent || size.height <= 1) {
            size.height = imageInsets.top + layoutElement.frame.height + imageInsets.bottom
        }
        // Applied after the content-based height so minimumHeight wins over a smaller fitted
        // height.
        size.height = size.height butMin minimumHeight

        return arrayListOf(layoutElement)
    }

    override fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect {
        val outputFrame = MultiRect.obtain(frame).apply {
            left += imageInsets.left
            right -= imageInsets.right
        }

        val bound = textBoundsOfElement(element)

        // When sizing to content the vertical insets are counted in the height used for
        // positioning; otherwise only the text height is.
        val height = if (sizeToFitContent)
            imageInsets.top + bound.height() + imageInsets.bottom
        else
            bound.height()

        if (centeredVertically)
            outputFrame.top = ((frame.height - height) / 2) + imageInsets.top
        else
            when (attributes.alignment) {
                Paint.Align.LEFT -> {
                    outputFrame.top = (frame.height - height) - imageInsets.top
                }
                Paint.Align.CENTER -> {
                    outputFrame.top = (frame.height - height) / 2 + (centerOffset * height)

                    // Centers the text horizontally within the inset width.
                    outputFrame.left += (outputFrame.width - bound.width()) / 2
                }
                Paint.Align.RIGHT -> {
                    outputFrame.top = imageInsets.top
                    outputFrame.left = outputFrame.right - bound.width()
                }
                else -> throw RuntimeException("Unsupported alignment mode")
            }
        // The frame always ends up exactly the size of the scaled text bounds, whatever the
        // alignment.
        outputFrame.width = bound.width()
        outputFrame.height = bound.height()

        return outputFrame
    }

    /**
     * Returns width, height and the applied scale, in that order, as a three-element array.
     */
    @Size(3)
    protected fun textBoundsOfElement(layoutElement: TextDesignElement): FloatArray {
        val frame = MultiRect.obtain(frame).apply {
            top += imageInsets.top
            left += imageInsets.left
            right -= imageInsets.right
            bottom -= imageInsets.bottom
        }
        textInBoundsDrawer.apply {
            setText(layoutElement.text, true, textStyleForFont(layoutElement.font))
            // Aspect fitting runs only when the inset frame has a usable height and the row is not
            // sized to its content; otherwise the drawer keeps its unfitted line breaking.
            if (frame.height > 1 && !sizeToFitContent)
                searchAndSetAspectFit(frame.aspect.toFloat())
        }

        // Measures whatever text and aspect ratio the setText/searchAndSetAspectFit calls above
        // just configured on the shared drawer, so it must follow them.
        val bounds = textInBoundsDrawer.getRealBounds(MultiRect.obtain())

        // Scales the measured text so its width fills textScaleFactor of the inset width, e.g.
        // inset width 500, bounds width 2000, factor 0.95 gives scale 0.2375 and a result width of
        // 475.
        val scale = frame.width / bounds.width * textScaleFactor
        frame.recycle()
        return Float3(bounds.width * scale,
                bounds.height * scale, scale).apply {
            bounds.recycle()
        }
    }

    fun textStyleForFont(font: FontAsset) = TextPaint().apply {
        // get font model to set typeface
        val drawableFont = DrawableFont(font)

        typeface = drawableFont.font
        isAntiAlias = true
        isFilterBitmap = true
        textAlign = Paint.Align.LEFT
        // The attribute's alignment replaces the LEFT value set on the line above.
        textAlign = attributes.alignment
        // Same 1000 reference size used for layout and rendering, so measured bounds stay
        // comparable.
        textSize = 1000f
        color = attributes.textColor
    }

    override fun render(canvas: Canvas) {
        for (layoutElement in elements) {
            val textFrame = textFrame(layoutElement, 1000f)

            // Reuses the drawer state left by the textFrame call above, which reconfigures the
            // text through textBoundsOfElement; moving this line before that call would measure
            // stale text.
            val realBounds = textInBoundsDrawer.getRealBounds(MultiRect.obtain())
            // Takes the smaller ratio so the text keeps its aspect ratio and fits inside the frame
            // in both directions.
            val scaleValue = min(textFrame.width / realBounds.width,
                    textFrame.height / realBounds.height)
            canvas.save()
            canvas.translate(textFrame.left, textFrame.top)
            canvas.scale(scaleValue, scaleValue)
            // Offsets by the negated origin of the drawer's own bounds after scaling, so the glyphs
            // land at the frame's top-left corner.
            canvas.translate(-realBounds.left, -realBounds.top) // Move back to text position
            textInBoundsDrawer.draw(canvas)
            // Restores the canvas so the translate and scale above do not leak into later drawing.
            canvas.restore()
            realBounds.recycle()
        }
    }

}
