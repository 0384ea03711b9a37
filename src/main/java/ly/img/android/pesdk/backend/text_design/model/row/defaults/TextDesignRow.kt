package ly.img.android.pesdk.backend.text_design.model.row.defaults

import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * One row of a design, [width] wide, in its own coordinates (top-left at 0, 0). [layout] fills
 * [elements] (and usually the height); the renderer then calls [willRender], [render] and
 * [didRender] with the canvas moved to the row's top-left.
 */
abstract class TextDesignRow(val words: Words, width: Float, val attributes: TextDesignAttributes) {

    /**
     * Width is fixed here; height stays 0 until a subclass sets it during layout, and the renderer
     * stacks rows by this height.
     */
    val size = SizeValue(width, 0f)

    /** The row's rect (0, 0, width, height); a new rect on each read. */
    val frame: MultiRect
        get() = MultiRect.obtain(0f, 0f, size.width, size.height)

    /** Margins between the row's image and its text. */
    val imageInsets: MultiRect = MultiRect.permanent()

    /** Where the text goes; a new rect on each read. */
    open val textFrame: MultiRect
        get() = frame

    /**
     * Empty until layout() runs, so render draws nothing before then.
     */
    var elements: List<TextDesignElement> = emptyList()
        private set

    fun layout() {
        elements = calculateLayoutElements()
    }

    abstract fun calculateLayoutElements(): List<TextDesignElement>

    /** The rect that [element] is drawn into, measured at [fontSize]; a new rect. */
    open fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect = MultiRect.obtain(element.frame)

    open fun willRender(canvas: Canvas) {}

    /** Draws the text of every element into its [textFrame] in the text colour. */
    open fun render(canvas: Canvas) {
        for (element in elements) {
            // A new paint for each element, because each element carries its own font.
            val paint = DrawableFont(element.font).createTextPaint {
                textSize = FONT_SIZE
                color = attributes.textColor
            }
            val frame = textFrame(element, FONT_SIZE)
            canvas.save()
            // Turning about the frame centre leaves the element in place; save and restore keep
            // the turn from reaching the next element.
            canvas.rotate(element.rotation, frame.centerX(), frame.centerY())
            canvas.drawTextAccurateInFrame(element.text, paint, frame, element.keepAspect)
            canvas.restore()
            // textFrame gives a new rect each call, so it is recycled after every element.
            frame.recycle()
        }
    }

    open fun didRender(canvas: Canvas) {}

    companion object {
        /** The reference font size at which text is measured and drawn before scaling. */
        const val FONT_SIZE = 1000f
    }
}
