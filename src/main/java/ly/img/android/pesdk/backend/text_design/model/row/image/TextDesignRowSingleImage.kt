/*
 * Draws one tinted image in place of text as a text-design row. The constructor passes empty words
 * and dummy attributes to the parent, which receives only the width, so the height is set in the
 * init block. Layout reports a single element covering the text frame, and render draws the image
 * into that same frame.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * Tinting uses attributes.textColor, which starts from TextDesignAttributes.DUMMY unless it is
 * changed later.
 */
open class TextDesignRowSingleImage constructor(
        width: Float,
        height: Float,
        protected var image: ImageSource = decorative1,
        protected var drawingModeAspectFit: Boolean = false
) : TextDesignRow(words = Words(), width = width, attributes = TextDesignAttributes.DUMMY) {

    init {
        // The parent constructor receives only the width, so the height must be set here.
        size.height = height
    }


    /**
     * Shared image sources for callers to pick from; decorative1 is the constructor default.
     */
    companion object {
        @JvmField
        val decorative1 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_01)
        @JvmField
        val decorative2 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_02)
        @JvmField
        val decorative3 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_05)
        @JvmField
        val decorative4 = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_06)

        @JvmField
        val celebrate1 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_03)
        @JvmField
        val celebrate2 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_04)
        @JvmField
        val celebrate3 = ImageSource.create(R.drawable.imgly_text_design_asset_celebrate_05)
    }


    override fun calculateLayoutElements(): List<TextDesignElement> {
        val frame = MultiRect.obtain(textFrame)
        // One element with empty text spanning a copy of the text frame, so the whole image area
        // is laid out as a single block.
        return arrayListOf(TextDesignElement("", frame, attributes.font))
    }


    override fun render(canvas: Canvas) {
        val image = image
        val frame = textFrame
        val imagePaint = Paint()
        imagePaint.isAntiAlias = true
        imagePaint.isFilterBitmap = true
        // The image takes the colour that text in this row would have.
        imagePaint.setTintColorFilter(attributes.textColor)
        // When drawingModeAspectFit is true, CENTER is used; otherwise FIT is used.
        canvas.drawImage(image, frame, imagePaint, if (drawingModeAspectFit) ImageDrawMode.CENTER else ImageDrawMode.FIT)

    }
}
