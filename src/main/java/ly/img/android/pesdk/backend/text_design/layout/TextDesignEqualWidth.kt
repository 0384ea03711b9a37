/*
 * Lays out upper-cased text, with each line as a single row, in a design that has 0.1 insets on
 * every side and tight line spacing. The background is not stored. Each read returns the current
 * seeded pick from the equal-width presets. A per-layout flag lets the script font appear on at
 * most one row, and generateLayoutData resets it before each pass. fontForRow therefore depends on
 * running inside that pass, because a call outside it sees the flag left by the previous run.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import kotlin.jvm.JvmField

import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignEqualWidthBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById

/**
 * Upper-case design where every line is a single row, over a background picked by seed from the
 * equal-width presets.
 */
open class TextDesignEqualWidth : TextDesign {

    companion object {

        @JvmField
        val ID = "imgly_text_design_equal_width"
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignEqualWidth> = object : Parcelable.Creator<TextDesignEqualWidth> {
            override fun createFromParcel(source: Parcel): TextDesignEqualWidth = TextDesignEqualWidth(source)
            override fun newArray(size: Int): Array<TextDesignEqualWidth?> = arrayOfNulls(size)
        }
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_ultra", "imgly_font_bungee_inline", "imgly_font_petit_formal_script")
    }

    /**
     * The getter ignores the backing field and returns the seeded pick every time it is read.
     */
    override var background: TextDesignBackground? = null
        get() = pseudoRandomBackgrounds.get()

    /**
     * Picks from the shared preset array, and is added to seedPool so the seed decides the
     * background.
     */
    private val pseudoRandomBackgrounds = PseudoArrayRandom<TextDesignEqualWidthBackground> {
        TextDesignEqualWidthBackground.backgrounds
    }.alsoAddTo(seedPool)

    /**
     * Records whether a row in the current layout already uses the script font.
     */
    private var alreadyContainsARowWithScriptFont = false

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /**
     * The parcel constructor sets the same spacing and insets, so a design restored from a Parcel
     * lays out like a new one.
     */
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts) {
        relativeLineSpacing = 0.025f
        relativeInsets.top = 0.1f
        relativeInsets.left = 0.1f
        relativeInsets.bottom = 0.1f
        relativeInsets.right = 0.1f
    }

    constructor(parcel: Parcel) : super(parcel) {
        relativeLineSpacing = 0.025f
        relativeInsets.top = 0.1f
        relativeInsets.left = 0.1f
        relativeInsets.bottom = 0.1f
        relativeInsets.right = 0.1f
    }

    override fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
        // The flag is cleared before each layout, so every new text gets its own single script
        // row.
        alreadyContainsARowWithScriptFont = false
        return super.generateLayoutData(text, width)
    }

    /**
     * Upper-casing runs after the superclass's own text changes.
     */
    override fun modifiedText(inputText: String): String = super.modifiedText(inputText).toUpperCase()

    /**
     * Only the first row that gets the script font keeps it. For example, if rows 0 and 2 both
     * draw it, row 2 gets Bungee Inline instead.
     */
    override fun fontForRow(index: Int, words: Words): FontAsset {
        val font = super.fontForRow(index, words)
        if (font.id == "imgly_font_petit_formal_script") {
            if (alreadyContainsARowWithScriptFont) {
                return assetConfig.requireAssetById(FontAsset::class, "imgly_font_bungee_inline")
            }
            alreadyContainsARowWithScriptFont = true
        }

        return font
    }

    /**
     * Rows set in the script font are lowercased, which undoes modifiedText's upper-casing for
     * that row only. The index is not used here.
     */
    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow =
            TextDesignRowSingle(
                    if (attributes.font.id == "imgly_font_petit_formal_script") {
                        words.copyInLowerCase()
                    } else {
                        words
                    },
                    width,
                    attributes
            )
}
