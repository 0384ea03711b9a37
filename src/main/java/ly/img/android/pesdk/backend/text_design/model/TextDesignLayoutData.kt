package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A laid-out design: the modified [text], its [lines], the [rows] made of them (in layout units,
 * [width] wide), the [background], and the insets and line spacing as fractions of the width.
 */
class TextDesignLayoutData(
    val text: String,
    val lines: List<Words>,
    val relativeInsets: MultiRect,
    val relativeLineSpacing: Float,
    val rows: List<TextDesignRow>,
    val background: TextDesignBackground?,
    val width: Float
)
