/*
 * Builds a text design that lowercases the input, merges every line into one, and lays it out as
 * rows drawn over a box background image. Each row gets its alignment (left, center or right) and
 * a masked flag from pseudo random generators registered in seedPool, so the same seed gives the
 * same result. When squareLayout is true, rows are made as tall as they are wide. RowType presets
 * pair a background image with insets relative to the row width, optional cap insets and a minimum
 * height ratio. The parcel constructor and CREATOR let the design be restored from a Parcel.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * This TextDesign creates something like this:
 * ```
 * ┌─────────────────────────────────────┐
 * │┌────────────────────────────────────┤
 * ├┤                                    │
 * ││         THIS TEXT DESIGN           │
 * ││           CREATES SOME             │
 * ││                                    │
 * │├────────────────────────────────────┤
 * │└────────────────────────────────────┤
 * └─────────────────────────────────────┘
 * ```
 * The text is randomly
 * * left, center or right aligned
 * * tuned to lower case
 * And the individual rows are masked or not.
 */
open class TextDesignMasked : TextDesign {

    /** Creates a new masked text design. */
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /**
     * Restores state through the base class; CREATOR calls this to rebuild the design from a
     * Parcel.
     */
    constructor(parcel: Parcel) : super(parcel)

    /**
     * The no-argument constructor reaches this with ID and DEFAULT_FONT_IDENTIFIERS, so subclasses
     * can pass their own identifier and fonts.
     */
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    /// This makes the first lines of the design have the same width as height
    protected open val squareLayout = true

    /// The random alignment of this text design.
    protected open val alignment get() = pseudoRandomAlignment.get()

    /// The pseudo random configuration of the alignment .
    val pseudoRandomAlignment =
        PseudoArrayRandom { VALID_ALIGNMENTS } alsoAddTo seedPool

    /// The pseudo random configuration to decide if a row is masked.
    private val pseudoRandomIsMasked =
        PseudoBoolRandom() alsoAddTo seedPool

    /** Modifies the input text. */
    override fun modifiedText(inputText: String): String = with(super.modifiedText(inputText)) {
        // Lowercasing runs on the text already changed by the base class, so any base change is
        // kept and then lowercased.
        toLowerCase()
    }

    /** Transforms all input lines to one uniform line by merging them together. */
    override fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> =
        arrayListOf(Words(1) { inputLines.joinToString(" ") { line -> line.joinToString(" ") } })

    /** Sets also the first row size to a square layout. */
    override fun layoutRows(lines: ArrayList<Words>, width: Float): List<TextDesignRow> =
        super.layoutRows(lines, width).also {
            // Only the first row is touched, and an empty row list is skipped by firstOrNull. With
            // squareLayout on, a first row 300 wide gets height 300 after the base layout has run.
            it.firstOrNull()?.let { first ->
                if (squareLayout) first.size.height = first.size.width
            }
        }

    /**
     * Creates a row with the box background, the random alignment and a random mask state.
     */
    override fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow {
        // The when has only an else branch, so every row built here uses RowType.box.
        val randomRowType = when {
            else -> RowType.box
        }
        // The alignment is written into the shared attributes object before the row is built, so
        // the new row reads this value.
        attributes.alignment = alignment
        // The row's background image, its width-scaled insets and its cap insets all come from the
        // chosen RowType, and the row's line height ratio is 0.7.
        return TextDesignRowMultiline(
            words,
            width,
            attributes,
            randomRowType.image,
            randomRowType.insets(width),
            randomRowType.capInsets,
            -1,
            0f,
            lineHeightRatio = 0.7f,
        ).also {
            // With squareLayout on, the height is set to the width. Otherwise butMin keeps the
            // measured height but raises it to at least width times minimumHeightRatio. For
            // example, a row 200 wide with ratio 0.7 gets at least 140. Box has ratio 0, so its
            // measured height stays as it is.
            it.size.height =
                    if (squareLayout) it.size.width
                    else butMin(it.size.height, it.size.width * randomRowType.minimumHeightRatio)
            // Each row draws its own flag from pseudoRandomIsMasked, so rows of one design can
            // differ. Because the generator is in seedPool, reseeding changes which rows are
            // masked.
            it.isMasked = pseudoRandomIsMasked.get()
        }
    }

    /**
     * A data class that holds configuration related to different row types in a rectangular layout.
     *
     * @param image represents the image to display for this row type.
     * @param minimumHeightRatio represents the ratio of the minimum row height to the row width.
     *
     * @param capInsets denotes the insets values to consider when the row is capped.
     * @param relativeInsets defines the relative insets (top, left, right, bottom) for this type of row.
     */
    data class RowType(
        internal val image: ImageSource,
        internal val minimumHeightRatio: Float = 0f,
        internal val sizeToFitContent: Boolean = true,
        internal val capInsets: Rect = Rect(),
        private val relativeInsets: MultiRect,
    ) {
        /**
         * Builds a MultiRect from relativeInsets and scales it by the row width. For box (0.1 on
         * every side) and a width of 200, this gives insets of 20 on each side.
         */
        internal fun insets(width: Float): MultiRect = MultiRect.obtain(relativeInsets).scaleSize(width)

        /**
         * Shared presets. Each one creates its ImageSource when the companion object is first
         * initialized.
         */
        companion object {

            // Box keeps the defaults: minimumHeightRatio 0, sizeToFitContent true and an empty
            // capInsets Rect.
            internal var box = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_black_background),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.1F
                    left = 0.10F
                    right = 0.10F
                    bottom = 0.10F
                },
            )
            // Badges 1 to 4 share the same relative insets and differ only in their image.
            internal var badge1 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_badge1),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.3F
                    left = 0.18F
                    right = 0.18F
                    bottom = 0.2F
                },
            )
            internal var badge2 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_badge2),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.3F
                    left = 0.18F
                    right = 0.18F
                    bottom = 0.2F
                },
            )
            internal var badge3 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_badge3),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.3F
                    left = 0.18F
                    right = 0.18F
                    bottom = 0.2F
                },
            )
            internal var badge4 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_badge4),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.3F
                    left = 0.18F
                    right = 0.18F
                    bottom = 0.2F
                },
            )
            // speechBubble1 and speechBubble2 are the only presets that set capInsets; every other
            // preset keeps an empty Rect.
            internal var speechBubble1 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble_small2),
                capInsets = Rect().apply {
                    top = 57
                    left = 171
                    right = 51
                    bottom = 123
                },
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.040F
                    left = 0.070F
                    right = 0.070F
                    bottom = 0.120F
                },
            )
            internal var speechBubble2 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble3),
                capInsets = Rect().apply {
                    top = 6
                    left = 105
                    right = 15
                    bottom = 87
                },
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.040F
                    left = 0.070F
                    right = 0.070F
                    bottom = 0.120F
                },
            )
            // minimumHeightRatio 0.7 is set only on speechBubble3, speechBubble4 and the three
            // watercolor presets. Used with squareLayout off, these make a row at least 0.7 times
            // as tall as it is wide.
            internal var speechBubble3 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble_small),
                minimumHeightRatio = 0.7f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.168F
                    left = 0.164F
                    right = 0.164F
                    bottom = 0.227F
                },
            )
            internal var speechBubble4 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble4),
                minimumHeightRatio = 0.7f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.12480023F
                    left = 0.2F
                    right = 0.2F
                    bottom = 0.29120052F
                },
            )
            // speechBubble5 has the largest insets here: 0.27 of the width on each side and 0.45
            // at the bottom.
            internal var speechBubble5 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble5),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.28F
                    left = 0.27F
                    right = 0.27F
                    bottom = 0.45F
                },
            )
            internal var watercolor1 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_01),
                minimumHeightRatio = 0.7f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.2F
                    left = 0.25F
                    right = 0.25F
                    bottom = 0.2F
                },
            )
            internal var watercolor2 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_02),
                minimumHeightRatio = 0.70f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.08F
                    left = 0.25F
                    right = 0.25F
                    bottom = 0.3F
                },
            )
            internal var watercolor3 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_03),
                minimumHeightRatio = 0.70f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.1F
                    left = 0.20F
                    right = 0.20F
                    bottom = 0.15F
                },
            )
        }
    }

    /**
     * Holds the asset identifier, the default fonts, the Parcelable creator and the alignment
     * choices.
     */
    companion object {
        /// Identifier of this layout as asset.
        @JvmField
        val ID = "imgly_text_design_masked"

        /**
         * Used only by the no-argument constructor; the two-argument constructor takes its fonts
         * from the caller.
         */
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_galano_grotesque_bold")

        /**
         * Exposed as a JVM field so Android's Parcelable mechanism can find CREATOR on this class.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignMasked> = object : Parcelable.Creator<TextDesignMasked> {
            override fun createFromParcel(source: Parcel): TextDesignMasked = TextDesignMasked(source)

            // Returns an array of nulls of the requested size, to be filled by the caller.
            override fun newArray(size: Int): Array<TextDesignMasked?> = arrayOfNulls(size)
        }

        /**
         * Supplies the alignments pseudoRandomAlignment chooses from. Adding an entry here adds it
         * to the random choices.
         */
        private val VALID_ALIGNMENTS = arrayOf(Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT)
    }
}
