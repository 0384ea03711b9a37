package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.ImageSize

/** A mutable width and height in layout units. */
class SizeValue(var width: Float, var height: Float) {

    /**
     * Converts the int size to floats. For example, 1920 × 1080 gives an aspect of about 1.78.
     */
    constructor(size: ImageSize) : this(size.width.toFloat(), size.height.toFloat())

    /** Width / height. */
    fun aspect(): Float = width / height
}
