package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById

/**
 * Base of the celebrate designs: rows can be masked text or text on one of the [banderoles]
 * (see [layoutRow]). [containsImage] and [hasMaskedText] describe the layout being made and are
 * reset for each one. The banderoles travel in the parcel.
 */
abstract class TextDesignCelebrate : TextDesign {

    protected val banderoles: List<TextDesignBanderole>

    /** Whether the layout has an image row (set by subclasses). */
    protected var containsImage = false

    /** Whether the layout has a masked row. */
    protected var hasMaskedText = false

    /**
     * The lambda reads banderoles only at each pick. The constructors set banderoles after this
     * initializer runs.
     */
    private val pseudoRandomBanderole = PseudoListRandom { banderoles }.alsoAddTo(seedPool)

    constructor(identifier: String, fonts: List<String>, banderoles: List<TextDesignBanderole>) : super(identifier, fonts) {
        this.banderoles = banderoles
    }

    constructor(parcel: Parcel) : super(parcel) {
        // This reads after super's fields, in writeToParcel's order. A parcel without the list
        // throws.
        banderoles = parcel.createTypedArrayList(TextDesignBanderole.CREATOR)!!
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeTypedList(banderoles)
    }

    override fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
        // Reset before super builds the layout, because rows set them while being laid out.
        containsImage = false
        hasMaskedText = false
        return super.generateLayoutData(text, width)
    }

    /**
     * Returns a new mutable list that subclasses can change.
     */
    override fun layoutRows(lines: ArrayList<Words>, width: Float): MutableList<TextDesignRow> =
        super.layoutRows(lines, width).toMutableList()

    /**
     * A row of [words] as [type] says: masked text cut out of the solid block of
     * [TextDesignBanderole.rectangle], or text on a seeded banderole in that banderole's font.
     */
    protected fun layoutRow(words: Words, type: TextMaskType, width: Float, attributes: TextDesignAttributes): TextDesignRow =
        when (type) {
            TextMaskType.masked -> {
                hasMaskedText = true
                // Masked rows always use the rectangle block, whether or not it is in banderoles.
                val block = TextDesignBanderole.rectangle
                TextDesignRowMasked(words, width, attributes, block.image, block.insets(width), null, -1)
            }
            TextMaskType.banderole -> {
                // Each pick advances the seeded sequence, so a seed fixes the banderole of each
                // row in order. An empty list throws.
                val banderole = pseudoRandomBanderole.get()
                // This changes the passed attributes, which keep the font after the call.
                attributes.font = assetConfig.requireAssetById(FontAsset::class, banderole.fontId)
                TextDesignRowMasked(words, width, attributes, banderole.image, banderole.insets(width), null, -1).also {
                    // The text is drawn on the banderole, not cut out of it.
                    it.isMasked = false
                }
            }
        }

    companion object {
        @JvmField
        val DEFAULT_BANDEROLES = listOf(
            TextDesignBanderole.small,
            TextDesignBanderole.rectangle,
            TextDesignBanderole.celebrate1,
            TextDesignBanderole.celebrate2
        )
    }
}
