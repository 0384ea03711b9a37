package ly.img.android.pesdk.backend.text_design.model.row.masked

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.support.annotation.ColorInt
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * The class contains an Image and a TextDesignRow.
 * Depending on the individual use it can use the Images to mask the Text.
 */
open class TextDesignRowMasked constructor(
        words: Words,
        width: Float,
        attributes: TextDesignAttributes,
        protected val image: ImageSource?,
        imageInsets: MultiRect,
        protected val capInsets: Rect? = null,
        /**
         * Set the ColorInt used to tint the image,
         * so the cell-drawable depends on the background.
         */
        @ColorInt var backgroundColor: Int
) : TextDesignRowSingle(words, width, attributes) {

    /**
     * When enabled the TextColor changes to a contrast Color depending on the background color
     */
    var autoAdjustTextColor = true

    /**
     * When this property is set the RowModel is used in inverted Layout and is handled like a masked
     * TextDesignRow Object
     */
    var isUsedInInvertedLayout = false

    // When this property is true the Row will used the Image to mask the Text and draw it
    // over the Background image.
    private var masked = true

    init {
        super.imageInsets.set(imageInsets)
    }


    /**
     * Example: a frame of 0,0,100,50 with insets of 10 on each side gives 10,10,90,40.
     */
    override val textFrame: MultiRect
        get() {
            val rect = MultiRect.obtain(frame)
            rect.top += imageInsets.top
            rect.left += imageInsets.left
            rect.right -= imageInsets.right
            rect.bottom -= imageInsets.bottom
            return rect
        }

    /**
     * When it is true the TextDesign will mask the Text to draw over the image.
     *
     * Masked:                      true,
     * UsedInInvertedTextDesign:    false
     */
    var isMasked: Boolean
        get() = masked || isUsedInInvertedLayout
        set(masked) {
            this@TextDesignRowMasked.masked = masked
        }


    override fun textFrame(element: TextDesignElement, fontSize: Float): MultiRect {
        val textFrame = MultiRect.obtain(super.textFrame(element, fontSize))
        if (isMasked) {
            // A masked row shifts its text up by the top inset, which cancels the inset added to
            // textFrame.
            textFrame.offset(0f, -imageInsets.top)
        }
        return textFrame
    }


    override fun willRender(canvas: Canvas) {
        if (autoAdjustTextColor && !isMasked) {
            // The sum is 765 only for pure white (255 * 3); every other background, light grey
            // included, gets white text.
            if (Color.red(backgroundColor) +
                            Color.green(backgroundColor) +
                            Color.blue(backgroundColor) == 765) {
                /* Full White */
                attributes.textColor = 0xff000000.toInt()
            } else {
                attributes.textColor = 0xffffffff.toInt()
            }
        }

        // An unmasked row draws its image under the text here; a masked row draws it in didRender
        // instead.
        if (!isMasked && !isUsedInInvertedLayout) {
            // With no image there is nothing to draw under the text, so the rest of the step is
            // skipped.
            val image = image ?: return
            val frame = frame
            val imagePaint = Paint()
            imagePaint.isAntiAlias = true
            imagePaint.isFilterBitmap = true
            imagePaint.setTintColorFilter(backgroundColor)
            canvas.drawImage(image, frame, imagePaint, ImageDrawMode.FIT, capInsets)
        }
    }


    override fun didRender(canvas: Canvas) {
        // The text must be drawn before the image, because the SRC_OUT mask depends on the pixels
        // the text left behind.
        super.didRender(canvas)
        if (isMasked || isUsedInInvertedLayout) {
            val image = image ?: return
            val frame = frame
            val imagePaint = Paint()
            imagePaint.isAntiAlias = true
            imagePaint.isFilterBitmap = true
            imagePaint.setTintColorFilter(backgroundColor)
            imagePaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
            // SRC_OUT keeps the image only where nothing was drawn yet, so the text drawn in
            // super.didRender is cut out of the image.
            canvas.drawImage(image, frame, imagePaint, ImageDrawMode.FIT, capInsets)
        }

    }

}
