package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

/**
 * One piece of a row: [text] in [font], drawn into [frame] (row coordinates), turned by [rotation]
 * degrees about the frame's centre; with [keepAspect] the text keeps its aspect inside the frame
 * instead of being stretched to fill it.
 */
class TextDesignElement(
    val text: String,
    val frame: MultiRect,
    val font: FontAsset,
    val rotation: Float = 0f,
    val keepAspect: Boolean = false
)
