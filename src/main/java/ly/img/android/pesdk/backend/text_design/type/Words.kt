package ly.img.android.pesdk.backend.text_design.type

import android.support.annotation.IntRange
import ly.img.android.pesdk.kotlin_extension.butMax

/** This is a wrapper for words. See [splitIntoWords] to create some text */
class Words : ArrayList<String> {

    constructor() : super()
    constructor(initialCapacity: Int) : super(initialCapacity)
    constructor(size: Int, init: (Int) -> String) : super(size) {
        for (index in 0 until size) {
            add(init(index))
        }
    }

    constructor(c: Collection<String>?) : super(c)

    /** This appends the space separated words of [text] to the current words
     * e.g.: Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor
     * will equal to the Array OF :
     *   arrayOf("Lorem", "ipsum", "dolor", "sit", "amet," ...)
     * */
    fun splitIntoWords(text: String) {
        // Splitting on single spaces yields empty entries for repeated, leading or trailing
        // spaces; these are dropped, and tabs and newlines stay inside words.
        addAll(text.split(" ").filterNot { it == " " || it == "" })
    }

    /**
     * This will compute the sum of the lengths of all words
     */
    fun countNumberOfCharacters(): Int {
        // Separators are not counted: ["ab", "cde"] gives 5.
        return fold(0) { acc, s -> acc + s.length }
    }

    /**
     * This joins all words with the given [separator]
     */
    fun joined(separator: String): String {
        return this.foldIndexed("") { index, acc: String, s: String ->
            if (index == 0) s else acc + separator + s
        }
    }

    /** This will return a list of [numberOfLines] lines built from the words
     * e.g.: Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor
     * joined in 2 lines will produce an Array OF :
     * arrayOf("Lorem ipsum dolor sit amet, consectetur", "adipisicing elit, sed do eiusmod tempor")
     * */
    fun joined(@IntRange(from = 1) numberOfLines: Int = 1): List<String> {
        val result = ArrayList<String>(numberOfLines)
        val numberOfWords = this.size
        // Lines get an even share of words and the first extraWords lines get one more: 7 words in
        // 3 lines gives 3, 2, 2.
        val wordsPerLine = numberOfWords / numberOfLines
        val extraWords = numberOfWords % numberOfLines

        var lineStartPos = 0
        repeat(numberOfLines) {
            var line = ""
            val wordsThisLine = wordsPerLine + if (it < extraWords) 1 else 0
            // Make sure we do not go out of bounds
            val lineEndPos = butMax(lineStartPos + wordsThisLine, numberOfWords)

            for (i in lineStartPos until lineEndPos) {
                // Strings are concatenated repeatedly, so cost grows quadratically with words per
                // line.
                line += if (i == lineStartPos) this[i] else " " + this[i]
            }

            lineStartPos = lineEndPos
            result.add(line)
        }

        return result
    }

    /** lower cases all words  */
    fun copyInLowerCase(): Words = Words(size) { this[it].toLowerCase() }

    /** UPPER cases all words  */
    fun copyInUpperCase(): Words = Words(size) { this[it].toUpperCase() }
}
