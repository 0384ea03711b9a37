/*
 * Lays out text as uppercase rows in which at most one row gets a pair of side decoration images,
 * and adds a decorative image row above and below the text rows. Three seeded pseudo-random
 * sources drive the choices: whether a row is plain, which side images are used, and which row
 * types frame the text. The order of calls matters. generateLayoutData clears the
 * one-decorated-row flag. modifiedLines must store the line count before randomLayoutRow uses it
 * to find the first and last rows.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import android.support.annotation.Size

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowImage
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowSingleImage
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * Sunshine design
 */
open class TextDesignSunshine : TextDesign {

    /**
     * Set by modifiedLines and read only when decorativeRowsInTheMiddleOnly is true.
     */
    private var lineCount: Int = 0
    /**
     * Once true, every later row in the same layout pass is plain, which caps decorated rows at
     * one.
     */
    private var decorativeRowCreated: Boolean = false

    /**
     * Subclasses can return false to skip the top and bottom image rows in layoutRows.
     */
    protected open val decorationsVisible: Boolean
        get() = true
    /**
     * When true, the first and last text rows are never decorated.
     */
    protected open val decorativeRowsInTheMiddleOnly: Boolean
        get() = false

    override fun fontForRow(index: Int, words: Words): FontAsset {
        // choose font based on character count
        val characterCount = words.countNumberOfCharacters()
        // 0..3 and 4 characters each narrow the font pool, 5 or more keep all fonts.
        val fonts = when (characterCount) {
            in 0..3 -> {
                // Leaves out the fonts whose ids are in the list (invalid for such short text),
                // so with the default fonts short texts use permanent_marker only.
                this.fonts.filterNot { INVALID_FONTS_IF_LESS_THAN_4_CHARS.contains(it.id) }
            }
            // With the default fonts, a 4-character text may use permanent_marker or either
            // wolesbro entry.
            4 -> {
                this.fonts.filterNot { INVALID_FONTS_IF_LESS_THAN_5_CHARS.contains(it.id) }
            }
            else -> this.fonts.asList()
        }

        // Cycles through the filtered pool by row index. For example, with 5 or more characters
        // and the default four fonts, index 5 gives 5 % 4 = 1, which is wolesbro.
        return fonts[index % fonts.size]
    }

    override fun modifiedText(inputText: String): String {
        // Applied after the base class has modified the text.
        return super.modifiedText(inputText).toUpperCase()
    }

    override fun modifiedLines(inputLines: java.util.ArrayList<Words>): java.util.ArrayList<Words> {
        // The lines pass through unchanged.
        lineCount = inputLines.size
        return inputLines
    }

    override fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
        // Cleared so that each new layout pass can again decorate one row.
        decorativeRowCreated = false
        return super.generateLayoutData(text, width)
    }

    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {

        // The font decides the case, so wolesbro rows become lowercase even though modifiedText
        // upper-cased the text.
        val modifiedWords = when (attributes.font.id) {
            "imgly_font_wolesbro" -> words.copyInLowerCase()
            "imgly_font_permanent_marker" -> words.copyInUpperCase()
            else -> words
        }

        val noDecorations = when {
            // For example, with lineCount 3, rows 0 and 2 stay plain and only row 1 can be
            // decorated.
            decorativeRowsInTheMiddleOnly -> index == 0 || index == (lineCount - 1)
            else -> false
        }

        // The checks run in order. A true draw from pseudoRandomUseImageRow yields a plain row, so
        // the decorated row is the first row that draws false, comes before any decorated row and
        // is not excluded as an edge row.
        return when {
            pseudoRandomUseImageRow.get() -> TextDesignRowSingle(modifiedWords, width, attributes)
            decorativeRowCreated -> TextDesignRowSingle(modifiedWords, width, attributes)
            noDecorations -> TextDesignRowSingle(modifiedWords, width, attributes)
            else -> {
                // Set before building the row so that all following rows take the plain branches.
                decorativeRowCreated = true
                // Destructures the two-element array into the left and right images.
                val (left, right) = getRandomDecoratorImages()
                TextDesignRowImage(modifiedWords, width, attributes, left, right)
            }
        }
    }

    override fun layoutRows(lines: java.util.ArrayList<Words>, width: Float): List<TextDesignRow> {
        val layoutElements = super.layoutRows(lines, width)

        // With decorations hidden, only the text rows are returned.
        if (decorationsVisible.not())
            return layoutElements

        val formHeight = 25f
        // The two draws are independent, so the top and bottom rows may get the same type.
        val firstRowType = pseudoRandomRowType.get()
        val lastRowType = pseudoRandomRowType.get()

        val firstRow = TextDesignRowSingleImage(width, formHeight, firstRowType)
        // Each image row is laid out before it is inserted among the already laid-out text rows.
        firstRow.layout()

        val lastRow = TextDesignRowSingleImage(width, formHeight, lastRowType)
        lastRow.layout()

        (layoutElements as MutableList<TextDesignRow>).let {

            // Index 0 puts the frame row before all text rows, and add appends the closing row
            // after them.
            it.add(0, firstRow)
            it.add(lastRow)
            return it
        }
    }

    /**
     * Value 0 selects decorative 03 and 04, value 1 selects 07 and 08, and any other value throws.
     */
    @Size(2)
    protected open fun getRandomDecoratorImages(): Array<ImageSource> {
        val value = pseudoRandomLineDecorativeType.get()
        return when (value) {
            0 -> arrayOf(
                    ImageSource.create(R.drawable.imgly_text_design_asset_decorative_03),
                    ImageSource.create(R.drawable.imgly_text_design_asset_decorative_04))
            1 -> arrayOf(
                    ImageSource.create(R.drawable.imgly_text_design_asset_decorative_07),
                    ImageSource.create(R.drawable.imgly_text_design_asset_decorative_08))
            else -> throw RuntimeException("RandomOutOfRange")
        }
    }

    companion object {
        @JvmField
        val ID = "imgly_text_design_sunshine"
        /**
         * Wolesbro appears twice, so with 5 or more characters the index cycle picks it for
         * indices 1 and 2 of every 4.
         */
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_permanent_marker",
                "imgly_font_wolesbro",
                "imgly_font_wolesbro",
                "imgly_font_montserrat_light")

        private val INVALID_FONTS_IF_LESS_THAN_5_CHARS = listOf("imgly_font_montserrat_light")
        /**
         * Used for 0 to 3 characters, while the 5-char list is used for exactly 4.
         */
        private val INVALID_FONTS_IF_LESS_THAN_4_CHARS = listOf("imgly_font_montserrat_light", "imgly_font_wolesbro")

        /**
         * The pool that pseudoRandomRowType draws from for the top and bottom image rows.
         */
        private val DECORATIVES = listOf(
                TextDesignRowSingleImage.decorative1,
                TextDesignRowSingleImage.decorative2,
                TextDesignRowSingleImage.decorative3,
                TextDesignRowSingleImage.decorative4)

        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignSunshine> = object : Parcelable.Creator<TextDesignSunshine> {
            override fun createFromParcel(source: Parcel): TextDesignSunshine = TextDesignSunshine(source)
            override fun newArray(size: Int): Array<TextDesignSunshine?> = arrayOfNulls(size)
        }
    }

    /**
     * Each of the three random sources is added to seedPool through alsoAddTo.
     */
    val pseudoRandomUseImageRow = PseudoBoolRandom().alsoAddTo(seedPool)
    private val pseudoRandomRowType = PseudoListRandom { DECORATIVES }
            .alsoAddTo(seedPool)
    private val pseudoRandomLineDecorativeType = PseudoRangeRandom { 0..1 }
            .alsoAddTo(seedPool)

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts) {
        // Spacing and insets are fractions of 45. For example, the left and right insets are 13.5
        // / 45 = 0.3, and the top and bottom insets are 0.
        this.relativeLineSpacing = 1.5f / 45f
        this.relativeInsets.apply {
            top = 0f / 45f
            left = 13.5f / 45f
            bottom = 0f / 45f
            right = 13.5f / 45f
        }
    }

    /**
     * Repeats the same spacing and insets, so an instance restored from a Parcel gets the same
     * values as a newly built one.
     */
    constructor(parcel: Parcel) : super(parcel) {
        this.relativeLineSpacing = 1.5f / 45f
        this.relativeInsets.apply {
            top = 0f / 45f
            left = 13.5f / 45f
            bottom = 0f / 45f
            right = 13.5f / 45f
        }
    }
}
