/*
 * Builds a celebrate layout that puts one image row above the text rows and sometimes draws a
 * short line as masked text. layoutRows makes a full-width image row from a seeded pick of
 * celebrateTypes, lays it out, and inserts it before the rows returned by the superclass.
 * randomLayoutRow chooses, line by line, between a masked row and the superclass's row. Both
 * seeded pickers are added to seedPool.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowSingleImage
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById

open class TextDesignCelebrateSimple : TextDesignCelebrate {

    companion object {

        @JvmField
        val ID = "imgly_text_design_celebrate_simple"
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignCelebrateSimple> = object : Parcelable.Creator<TextDesignCelebrateSimple> {
            override fun createFromParcel(source: Parcel): TextDesignCelebrateSimple = TextDesignCelebrateSimple(source)
            override fun newArray(size: Int): Array<TextDesignCelebrateSimple?> = arrayOfNulls(size)
        }
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_amberlight", "imgly_font_rasa_regular")
    }

    init {
        // All relative insets are zero, so the layout keeps no margin around the image and text
        // rows.
        relativeInsets.set(0f, 0f, 0f, 0f)
    }

    /**
     * pseudoTypeRandom reads this list through its lambda, so a replacement list is used for the
     * next image pick.
     */
    var celebrateTypes: List<ImageSource> = listOf(
            TextDesignRowSingleImage.celebrate1,
            TextDesignRowSingleImage.celebrate2,
            TextDesignRowSingleImage.celebrate3)

    private val pseudoTypeRandom = PseudoListRandom { celebrateTypes }.alsoAddTo(seedPool)
    private val pseudoUseMaskedRandom = PseudoBoolRandom(2, 1).alsoAddTo(seedPool)

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts, TextDesignCelebrate.DEFAULT_BANDEROLES)

    constructor(parcel: Parcel) : super(parcel)

    override fun layoutRows(lines: ArrayList<Words>, width: Float): MutableList<TextDesignRow> {
        containsImage = true
        // The image row is half as tall as it is wide. For example, a width of 1000 gives a 1000
        // by 500 row.
        val row = TextDesignRowSingleImage(width, width * 0.5f, pseudoTypeRandom.get(), true)
        row.layout()

        // Index 0 puts the image row above every text row that the superclass produced.
        return super.layoutRows(lines, width).apply { add(0, row) }
    }

    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        val numberOfCharacters = words.countNumberOfCharacters()

        val maximumNumberOfCharacters = 13
        val minimumNumberOfCharacters = 4

        // A line shorter than 4 characters, such as "YAY" with 3, gets the Rasa Regular font. The
        // font is set on attributes before the branch, so both the masked row and the superclass
        // row use it.
        if (numberOfCharacters < minimumNumberOfCharacters) {
            attributes.font = assetConfig.requireAssetById(FontAsset::class, "imgly_font_rasa_regular")
        }

        // The value is drawn on every call, even when the length or hasMaskedText check fails. As
        // a result, the random sequence moves forward once per line whatever row is chosen.
        val useMasked = pseudoUseMaskedRandom.get()

        // A masked row needs fewer than 13 characters, no masked text yet, and a true draw.
        // "HAPPY" (5) can qualify, while a 13-character line always falls through to the
        // superclass.
        return if (
                numberOfCharacters < maximumNumberOfCharacters &&
                !hasMaskedText &&
                useMasked
        ) {
            layoutRow(words, TextMaskType.masked, width, attributes)
        } else {
            super.randomLayoutRow(words, index, width, attributes)
        }
    }
}
