package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.support.annotation.ColorInt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.text_design.model.SizeValue

/** Art drawn behind a design's rows, over the whole [SizeValue] of the design. */
interface TextDesignBackground {
    /**
     * Draws with the passed generator, so what it picks follows that generator's seed.
     */
    fun render(canvas: Canvas, size: SizeValue, relativeInsets: MultiRect, @ColorInt color: Int, pseudoRandom: PseudoRandom)
}
