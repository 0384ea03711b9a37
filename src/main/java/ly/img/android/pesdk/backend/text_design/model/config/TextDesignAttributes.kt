package ly.img.android.pesdk.backend.text_design.model.config

import android.graphics.Color
import android.graphics.Paint
import android.support.annotation.ColorInt
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * How a row draws its text: [font], [alignment] and [textColor] (set by the renderer before each
 * draw).
 */
class TextDesignAttributes(var font: FontAsset) {

    /**
     * Rows are centred and white until the renderer sets them.
     */
    var alignment: Paint.Align = Paint.Align.CENTER

    @ColorInt
    var textColor: Int = Color.WHITE

    /**
     * DUMMY builds new attributes on each read, so a row that changes its alignment or colour does
     * not affect other rows.
     */
    companion object {
        private val DUMMY_FONT = FontAsset("imgly_font_dummy", "")

        /** Attributes for rows that draw no text (image rows); a new object on each read. */
        val DUMMY: TextDesignAttributes
            get() = TextDesignAttributes(DUMMY_FONT)
    }
}
