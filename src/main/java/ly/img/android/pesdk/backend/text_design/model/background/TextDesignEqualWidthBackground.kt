/*
 * Draws up to four tinted decoration images into the margins around a text block, one per edge.
 * The render method turns the relative insets into pixels by scaling them with the width, then
 * builds a full-size draw area. For each edge image that is set, it narrows a single reused
 * scratch rect to a strip along that edge and draws the image centred in it. The strip's depth is
 * that edge's inset times its fill rate. All three pooled rects are obtained at the start of
 * render and recycled at its end. The companion object holds four ready-made presets.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint

import kotlin.LazyThreadSafetyMode

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * This background is used for the equal width text design category
 */
class TextDesignEqualWidthBackground(

    val topImage: ImageSource? = null,
    val leftImage: ImageSource? = null,
    val rightImage: ImageSource? = null,
    val bottomImage: ImageSource? = null,

    val topImageFillRate: Float = 1f,
    val leftImageFillRate: Float = 1f,
    val rightImageFillRate: Float = 1f,
    val bottomImageFillRate: Float = 1f
) : TextDesignBackground {

    /**
     * Created on first use without synchronisation and shared by every render call on this
     * instance; its tint filter is replaced at the start of each render.
     */
    private val paint: Paint by lazy(LazyThreadSafetyMode.NONE) { Paint() }
    override fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect, color: Int, pseudoRandom: PseudoRandom) {
        // All four insets, including top and bottom, are multiplied by the width. For example,
        // width 500 and relative top 0.2 give a 100 px top inset.
        val absoluteInsets = MultiRect.obtain(relativeInsets).scaleSize(size.width)
        val drawArea = MultiRect.obtain(0f, 0f, size.width, size.height)

        // The tint is set once, so every edge image in this call is drawn in the same colour.
        paint.setTintColorFilter(color)

        // One scratch rect serves all four edges. Each branch first resets it to the full draw
        // area, so an edge's strip never depends on the edges drawn before it.
        val drawRectDummy = MultiRect.obtain()
        topImage?.let {
            drawRectDummy.set(drawArea)
            // With a 100 px top inset and fill rate 0.8, the top strip spans from 0 to 80 px,
            // leaving part of the inset empty.
            drawRectDummy.bottom = drawArea.top + absoluteInsets.top * topImageFillRate
            canvas.drawImage(topImage, drawRectDummy, paint, ImageDrawMode.CENTER)
        }
        leftImage?.let {
            drawRectDummy.set(drawArea)
            drawRectDummy.right = drawArea.left + absoluteInsets.left * leftImageFillRate
            canvas.drawImage(leftImage, drawRectDummy, paint, ImageDrawMode.CENTER)
        }
        rightImage?.let {
            drawRectDummy.set(drawArea)
            // The right strip is measured inward from the right edge: width 500, right inset 60 px
            // and rate 0.6 give a strip from 464 to 500.
            drawRectDummy.left = drawArea.right - absoluteInsets.right * rightImageFillRate
            canvas.drawImage(rightImage, drawRectDummy, paint, ImageDrawMode.CENTER)
        }
        bottomImage?.let {
            drawRectDummy.set(drawArea)
            drawRectDummy.top = drawArea.bottom - absoluteInsets.bottom * bottomImageFillRate
            canvas.drawImage(bottomImage, drawRectDummy, paint, ImageDrawMode.CENTER)
        }

        // The pooled rects are handed back here.
        absoluteInsets.recycle()
        drawArea.recycle()
        drawRectDummy.recycle()
    }

    companion object {
        /**
         * A null image skips its edge entirely, so that edge's fill rate has no effect. Each
         * preset passes the same drawable for left and right.
         */
        val backgrounds: Array<TextDesignEqualWidthBackground> = arrayOf(
            TextDesignEqualWidthBackground(
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background1_1),
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background1_2),
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background1_2),
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background1_3),
                0.8f, 0.6f, 0.6f, 0.8f),
            TextDesignEqualWidthBackground(
                null,
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background2_1),
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background2_1),
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background2_2),
                1f, 0.6f, 0.6f, 0.6f),
            TextDesignEqualWidthBackground(
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background3_1),
                null,
                null,
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background3_2),
                0.6f, 1f, 1f, 0.6f),
            TextDesignEqualWidthBackground(
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background4_1),
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background4_3),
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background4_3),
                ImageSource.create(R.drawable.imgly_xib_image_text_design_equal_width_background4_2),
                0.1f, 0.6f, 0.6f, 0.6f)
        )
    }
}
