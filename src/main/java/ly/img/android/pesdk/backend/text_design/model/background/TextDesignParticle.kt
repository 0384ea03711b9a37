/*
 * Holds one particle's square frame in the 1000-unit layout space and tests it for overlap.
 */
package ly.img.android.pesdk.backend.text_design.model.background

import ly.img.android.pesdk.backend.model.chunk.MultiRect

internal data class TextDesignParticle(val frame: MultiRect) {
    val contentFrame: MultiRect
        get() {
            // The margin is 10% of the frame width and is applied on all four sides. Each read
            // returns a newly obtained pooled rect, which the caller recycles.
            val inset = frame.width * 0.1f
            return MultiRect.obtain(frame).apply {
                top += inset
                left += inset
                right -= inset
                bottom -= inset
            }
        }

    internal fun intersect(particle: TextDesignParticle): Boolean = frame.intersect(particle.frame)
}
