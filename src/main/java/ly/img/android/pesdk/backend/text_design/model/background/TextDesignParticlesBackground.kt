/*
 * Scatters tinted particle images around a text area without covering it or letting particles
 * overlap. Placement works in a 1000-by-1000 unit square, and vertical values are also multiplied
 * by size.aspect(). Random candidate squares are tried until enough are accepted or the try limit
 * is reached. A candidate is rejected if it touches the text rect or an earlier particle. Each
 * accepted particle is then drawn with a random image and alpha, scaled back to pixels.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import android.support.annotation.ColorInt

import kotlin.LazyThreadSafetyMode
import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

/**
 * Background that scatters randomly picked particle images around the text area
 */
open class TextDesignParticlesBackground(
    private val images: List<ImageSource>,
    private val relativeParticleRadius: Float = 0.04f,
    private val maxParticleCount: Int = 50
) : TextDesignBackground {

    companion object {
        const val MAX_TRIES = 1000
        /**
         * Side length of the unit square that layout happens in, before scaling to the canvas.
         */
        const val PRECISION = 1000

    }

    val paint: Paint by lazy(LazyThreadSafetyMode.NONE) { Paint() }

    override fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect, @ColorInt color: Int, pseudoRandom: PseudoRandom) {
        // An empty image list throws before anything is drawn, because pickNext needs at least one
        // image.
        if (images.isEmpty()) throw RuntimeException("Images are empty!")
        val textRect = MultiRect.obtain(0f, 0f, PRECISION.toFloat(), PRECISION.toFloat()).apply {
            // Insets are rounded to whole units. Only top and bottom are multiplied by
            // size.aspect().
            top += (relativeInsets.top * PRECISION * size.aspect()).roundToInt()
            left += (relativeInsets.left * PRECISION).roundToInt()
            right -= (relativeInsets.right * PRECISION).roundToInt()
            bottom -= (relativeInsets.bottom * PRECISION * size.aspect()).roundToInt()
        }
        var tryCount = 0
        val particles = mutableListOf<TextDesignParticle>()
        // tryCount grows on every attempt, including rejected ones, so a crowded area can end with
        // fewer than maxParticleCount particles.
        while (particles.size < maxParticleCount && tryCount++ < MAX_TRIES) {
            // Radius 0.04 gives xOffset 40, so x is drawn from 40..960 and the frame is 80 units
            // wide, keeping it inside the unit square.
            val xOffset = (relativeParticleRadius * PRECISION).roundToInt()
            val yOffset = (relativeParticleRadius * PRECISION * size.aspect()).roundToInt()
            val xPadding = PRECISION - xOffset
            val yPadding = PRECISION - yOffset
            val x = pseudoRandom.next(xOffset..xPadding)
            val y = pseudoRandom.next(yOffset..yPadding)
            val frame = MultiRect.obtain(x - xOffset, y - yOffset, x + xOffset, y + yOffset)
            // A candidate touching the text rect is dropped without counting as a particle.
            if (frame.intersect(textRect)) continue
            // Earlier particles win. A later candidate overlapping any accepted one is discarded.
            if (particles.hasNoCollision(frame)) {
                particles.add(TextDesignParticle(frame))
            }
        }
        paint.setTintColorFilter(color)
        canvas.save()
        particles.forEach {
            val randomImage = pseudoRandom.pickNext(images)
            // Each particle gets its own alpha between 140 and 230 out of 255.
            paint.alpha = pseudoRandom.next(140..230)
            // Unit coordinates are mapped back to pixels.
            val rect = it.contentFrame.scaleSize(size.width / PRECISION, size.height / PRECISION)
            canvas.drawImage(randomImage, rect, paint, ImageDrawMode.FIT)
            rect.recycle()
        }
        canvas.restore()
    }

    /**
     * Returns true for an empty list, so the first candidate outside the text rect is always
     * accepted.
     */
    private fun List<TextDesignParticle>.hasNoCollision(frame: MultiRect): Boolean {
        return none { frame.intersect(it.frame) }
    }
}
