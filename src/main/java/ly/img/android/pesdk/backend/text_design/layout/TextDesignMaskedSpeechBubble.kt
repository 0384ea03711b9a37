package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Every line is a row drawn on an image: each row takes a seeded pick of [rowTypes] with its
 * image, insets, cap insets and minimum height, the [alignment] and, if [isMasked], has its text
 * cut out of the image.
 */
abstract class TextDesignMaskedSpeechBubble : TextDesign {

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    constructor(parcel: Parcel) : super(parcel)

    /**
     * Joins the design's seed pool, so reseeding the pool fixes the row types.
     */
    private val pseudoRandomRowType = PseudoRandom().alsoAddTo(seedPool)

    /** The row types a row of [words] picks from. */
    open fun rowTypes(words: Words): List<TextDesignMasked.RowType> = listOf(
        TextDesignMasked.RowType.speechBubble1,
        TextDesignMasked.RowType.speechBubble2,
        TextDesignMasked.RowType.speechBubble3,
        TextDesignMasked.RowType.speechBubble4,
        TextDesignMasked.RowType.speechBubble5
    )

    /** Whether the text is cut out of the row's image. */
    open fun isMasked(): Boolean = false

    open fun alignment(): Paint.Align = Paint.Align.CENTER

    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        // One pick per row in call order. An empty rowTypes list throws.
        val rowType = pseudoRandomRowType.pickNext(rowTypes(words))
        // This changes the passed attributes, which keep this alignment after the call.
        attributes.alignment = alignment()
        // The multiline row draws its first word, so the line is handed over as one.
        return TextDesignRowMultiline(
            Words(1) { words.joined(" ") },
            width,
            attributes,
            rowType.image,
            rowType.insets(width),
            rowType.capInsets,
            -1,
            minimumHeight = width * rowType.minimumHeightRatio
        ).also {
            // Applied after construction, so the subclass decides for every row.
            it.isMasked = isMasked()
        }
    }
}
