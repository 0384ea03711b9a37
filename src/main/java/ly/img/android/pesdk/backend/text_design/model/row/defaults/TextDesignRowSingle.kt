package ly.img.android.pesdk.backend.text_design.model.row.defaults

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * The words on one line, filling the width of the [textFrame]; the text's height follows from its
 * glyph bounds, and the row is as tall as the text plus the top and bottom [imageInsets].
 */
open class TextDesignRowSingle(words: Words, width: Float, attributes: TextDesignAttributes) :
    TextDesignRow(words, width, attributes) {

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        // The element starts with an empty rect and takes the computed frame below.
        val element = TextDesignElement(words.joined(" "), MultiRect.obtain(), attributes.font)
        val textFrame = textFrame(element, FONT_SIZE)
        // For example, width 1000 and glyph bounds 4000 x 800 give text 200 tall; with insets of
        // 10 at the top and bottom, the row is 220 tall.
        size.height = imageInsets.top + textFrame.height + imageInsets.bottom
        element.frame.set(textFrame)
        textFrame.recycle()
        return mutableListOf(element)
    }

    /** The [textFrame] with its height set by the aspect of the text's glyph bounds. */
    override fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect {
        val bounds = DrawableFont(element.font).boundsOf(element.text, fontSize)
        // A new rect on each read, so changing its height leaves the row untouched; the caller
        // owns the returned rect.
        val frame = textFrame
        frame.height = frame.width * bounds.height / bounds.width
        bounds.recycle()
        return frame
    }
}
