/*
 * Base asset that turns free text into laid-out rows for a text design. It replaces newlines and
 * tabs with spaces, splits the text into words, picks a seeded random line count and spreads the
 * words randomly over those lines. It then merges lines under three characters into a neighbour
 * and lays out each line as a row, using a font drawn from the design's fonts. The randomness
 * comes from generators registered in seedPool, so setSeed before generateLayoutData makes the
 * output repeatable. bindStateHandler must run before fonts or assetConfig are first read.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import kotlin.math.ceil
import kotlin.math.sqrt
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.SeedRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.requireAssetById

abstract class TextDesign : AbstractAsset, Parcelable {

  constructor(identifier: String, fontIdentifiers: List<String>) : super(identifier) {
    this.fontIdentifiers = fontIdentifiers
  }

  /**
   * Reads fontIdentifiers right after the superclass fields, the same order writeToParcel writes
   * them.
   */
  constructor(parcel: Parcel) : super(parcel) {
    fontIdentifiers = parcel.createStringArrayList()!!
  }

  override fun getConfigType(): Class<out AbstractAsset> = TextDesign::class.java

  protected var fontIdentifiers: List<String> = emptyList()

  /**
   * Resolved once, on first access, in identifier order, through assetConfig and therefore the
   * bound state handler.
   */
  protected open val fonts: Array<FontAsset> by lazy {
    Array(fontIdentifiers.size) {
      assetConfig.requireAssetById(FontAsset::class, fontIdentifiers[it])
    }
  }

  /**
   * Holds the generators passed to alsoAddTo below; setSeed assigns one seed to each entry.
   */
  protected val seedPool = HashSet<SeedRandom>()

  /**
   * Sets the seed of all pseudo random generators of this design.
   */
  fun setSeed(seed: Long) {
    seedPool.forEach {
      it.seed = seed
    }
  }

  /**
   * Fonts are supplied through a lambda, so the lazy array is resolved only when a font is drawn,
   * not at construction.
   */
  val pseudoFontRandom = PseudoArrayRandom { fonts }.alsoAddTo(seedPool)
  private val pseudoLineNumberRandom = PseudoRandom().alsoAddTo(seedPool)
  private val pseudoWordsPerLineRandom = PseudoRandom().alsoAddTo(seedPool)
  protected val relativeInsets = MultiRect.permanent()
  protected var relativeLineSpacing = 0f

  /**
   * The getter throws until bindStateHandler has stored a handler.
   */
  protected var stateHandler: StateHandler? = null
    get() = field ?: throw RuntimeException("You have to call bindStateHandler before you can render the layout")

  /**
   * Cached on first access, so binding another handler afterwards does not change the config used.
   */
  protected val assetConfig: AssetConfig by lazy(LazyThreadSafetyMode.NONE) {
    stateHandler!!.getStateModel(AssetConfig::class.java)
  }

  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
  }

  protected open fun fontForRow(index: Int, words: Words): FontAsset = pseudoFontRandom.get()
  protected open fun modifiedText(inputText: String) = inputText.replace('\n', ' ').replace('\t', ' ')
  /**
   * For example, 10 words give ceil(sqrt(10)) = 4 lines; 0 words give 0 lines.
   */
  protected open fun minimumNumberOfLines(words: Words) = ceil(sqrt(words.size.toDouble())).toInt()
  protected open fun maximumNumberOfLines(words: Words) = words.size
  private fun calculatedNumberOfLines(words: Words): Int {
    var nLines: Int = minimumNumberOfLines(words)
    // With 10 words nLines starts at 4, and 4 * 0.4 = 1.6 truncates to 1, so 0 or 1 line is added.
    // The result is then capped at the word count. Below 4 words no random lines are added.
    if (words.size >= MIN_LINE_COUNT_OF_RANDOM) {
      val endInclusive = (nLines * RANDOM_ADDITIONAL_LINE_PERCENTAGE).butMin(1f).toInt()
      val additionalLines = pseudoLineNumberRandom.next(0..endInclusive)
      nLines += additionalLines
    }
    return nLines.butMax(maximumNumberOfLines(words))
  }

  private fun randomizedNumberOfWordsPerLine(numberOfLines: Int, numberOfWords: Int): IntArray {
    if (numberOfLines == 0 && numberOfWords > 0) {
      throw IllegalArgumentException("zero lines by more then zero words")
    }
    // Every line starts with one word, and each remaining word goes to a random line, so no line
    // is empty when words outnumber lines.
    val numberOfWordsPerLine = IntArray(numberOfLines) { 1 }
    for (wordIndex in numberOfLines until numberOfWords) {
      numberOfWordsPerLine[pseudoWordsPerLineRandom.next(numberOfLines)]++
    }
    return numberOfWordsPerLine
  }

  private fun textLines(words: Words, numberOfWordsPerLine: IntArray): ArrayList<Words> {
    val lines = ArrayList<Words>()
    var currentWordIndex = 0
    for (line in numberOfWordsPerLine) {
      // The end index is capped at words.size so a sublist never runs past the word list.
      lines.add(Words(words.subList(currentWordIndex, (currentWordIndex + line).butMax(words.size))))
      currentWordIndex += line
    }
    return lines
  }

  private fun textLines(text: String): ArrayList<Words> {
    val words = Words()
    words.splitIntoWords(text)
    val numberOfLines = calculatedNumberOfLines(words)
    val numberOfWordsPerLine = randomizedNumberOfWordsPerLine(numberOfLines, words.size)
    return textLines(words, numberOfWordsPerLine)
  }

  protected open fun validTextLines(text: String): ArrayList<Words> {
    val lines = textLines(text)

    // Merge each line with less than 3 characters into the shorter of its
    // neighbouring lines, until none is left or only one line remains.
    var indexOfLineWithLessThan3Chars: Int
    do {
      indexOfLineWithLessThan3Chars = lines.indexOfFirst {
        it.countNumberOfCharacters() < 3
      }
      if (indexOfLineWithLessThan3Chars > -1) {
        val lineBefore = lines.getOrNull(indexOfLineWithLessThan3Chars - 1)
        val lineAfter = lines.getOrNull(indexOfLineWithLessThan3Chars + 1)

        // A missing neighbour counts as Int.MAX_VALUE, so the existing one always receives the
        // words. On a tie the following line wins. With a single line neither branch removes
        // anything, and the loop exits on lines.size.
        val charCountOfLineBefore = lineBefore?.countNumberOfCharacters() ?: Int.MAX_VALUE
        val charCountOfLineAfter = lineAfter?.countNumberOfCharacters() ?: Int.MAX_VALUE

        if (charCountOfLineBefore < charCountOfLineAfter) {
          lineBefore?.addAll(
            lines.removeAt(indexOfLineWithLessThan3Chars)
          )
        } else {
          // Prepending keeps the words in their original order, just as appending to the previous
          // line does.
          lineAfter?.addAll(
            0,
            lines.removeAt(indexOfLineWithLessThan3Chars)
          )
        }
      }
    } while (indexOfLineWithLessThan3Chars > -1 && lines.size > 1)
    return lines
  }

  protected open fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> = inputLines

  open fun generateLayoutData(text: String, width: Float): TextDesignLayoutData {
    val modifiedText = modifiedText(text)
    val lines = modifiedLines(validTextLines(modifiedText))

    // Insets are fractions of the width; with width 1000, left 0.1 and right 0.05, rows get 850.
    val insetWidth = width - width * relativeInsets.left - width * relativeInsets.right
    val rows = layoutRows(lines, insetWidth)
    return TextDesignLayoutData(modifiedText, lines, relativeInsets, relativeLineSpacing, rows, background, width)
  }

  protected open fun layoutRows(lines: ArrayList<Words>, width: Float): List<TextDesignRow> {
    // Fonts are drawn once per row in index order, so the seed fixes which font each row gets;
    // each row is laid out before it is returned.
    return lines.mapIndexed { index, words ->
      randomLayoutRow(words, index, width, TextDesignAttributes(
        fontForRow(index, lines[index])
      )).apply { layout() }
    }
  }

  protected open fun randomLayoutRow(words: Words, index: Int, width: Float, attributes: TextDesignAttributes): TextDesignRow =
    TextDesignRowSingle(words, width, attributes)

  /**
   * Only fontIdentifiers are written after the superclass data; seeds, insets and line spacing are
   * not parcelled.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeStringList(fontIdentifiers)
  }

  protected open var background: TextDesignBackground? = null

  companion object {
    const val MIN_LINE_COUNT_OF_RANDOM = 4
    const val RANDOM_ADDITIONAL_LINE_PERCENTAGE = 0.4f
  }
}
