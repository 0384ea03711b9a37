/*
 * Lays out a row of words as three text lines, two stacked in one column and a third alone in a
 * second column beside them. calculateLayoutElements measures each line at a dummy height and fits
 * the stacked pair into that height. It then fits the pair and the single line side by side within
 * the row width. The stacked pair is scaled to its fitted width, rectangles are placed by
 * orientation, and the row height is written back to size. Each returned element pairs one line
 * with its rectangle.
 */
package ly.img.android.pesdk.backend.text_design.model.row.block

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.scaleAll

internal class TextDesignRowTriple(
  words: Words,
  width: Float,
  attributes: TextDesignAttributes,
  var orientation: Orientation = Orientation.left
) : TextDesignRow(words, width, attributes) {
  override fun calculateLayoutElements(): List<TextDesignElement> {
    // No words gives no elements and leaves size untouched.
    if (words.size <= 0) return mutableListOf()

    // Words are combined into three strings, indexed 0 to 2 below.
    val wordGroups = words.joined(NUMBER_OF_ROWS)

    val lines: Array<String> = when (orientation) {
      Orientation.left -> arrayOf(
        wordGroups[0],
        wordGroups[1],
        wordGroups[2]
      )
      // For right, the first group becomes the single line; it is later placed in the left column
      // at x = 0 while the stacked pair moves right.
      Orientation.right -> arrayOf(
        wordGroups[1],
        wordGroups[2],
        wordGroups[0]
      )
    }

    val drawableFont = DrawableFont(attributes.font)

    // Bounds at the fixed 1000 height are only relative sizes; the fit calls below scale them to
    // the row.
    val unscaledLineBounds = Array(lines.size) { drawableFont.boundsOf(lines[it], DUMMY_ROW_HEIGHT) }

    // Fitting the height of two rows, then aligning it with the third row
    val verticalGroupSizes = TextDesignUtils.fitTwoInHeight(
      DUMMY_ROW_HEIGHT - DUMMY_ROW_HEIGHT * RELATIVE_OFFSET_BETWEEN_ROWS,
      unscaledLineBounds[0].width, unscaledLineBounds[0].height,
      unscaledLineBounds[1].width, unscaledLineBounds[1].height
    )

    // Result indices are read as width and height of the stacked group, then width and height of
    // the third line.
    val horizontalGroupSizes = TextDesignUtils.fitTwoInWidth(
      size.width - size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS,
      // The two-row group, measured at the dummy row height
      verticalGroupSizes[0], DUMMY_ROW_HEIGHT,
      // Width and height of the single last element
      unscaledLineBounds[2].width, unscaledLineBounds[2].height
    )

    // Uniform scaling of the two-row group to its fitted width
    scaleAll(verticalGroupSizes, (horizontalGroupSizes[0] / verticalGroupSizes[0]))

    // After scaling, verticalGroupSizes holds width and height of line one, then line two, in
    // final units; e.g. a group width of 800 fitted to 400 halves all four values.
    val xGroup1: Float
    val xGroup2: Float

    when (orientation) {
      Orientation.left -> {
        xGroup1 = 0f
        // With a 1000 wide row the gap is 20, so the single line starts 20 past the stacked
        // group's width.
        xGroup2 = xGroup1 + horizontalGroupSizes[0] + (size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS)
      }
      Orientation.right -> {
        xGroup1 = horizontalGroupSizes[2] + (size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS)
        xGroup2 = 0f
      }
    }

    val group1 = MultiRect.obtain().apply {
      left = xGroup1
      top = 0f
      right = left + verticalGroupSizes[0]
      bottom = top + verticalGroupSizes[1]
    }
    val group2 = MultiRect.obtain().apply {
      left = xGroup1
      // The second stacked line starts below the first, separated by 5% of the fitted group
      // height.
      top = verticalGroupSizes[1] + (horizontalGroupSizes[1] * RELATIVE_OFFSET_BETWEEN_ROWS)
      right = left + verticalGroupSizes[2]
      bottom = top + verticalGroupSizes[3]
    }
    val group3 = MultiRect.obtain().apply {
      left = xGroup2
      top = 0f
      right = left + horizontalGroupSizes[2]
      bottom = top + horizontalGroupSizes[3]
    }

    val textAreas = arrayOf(group1, group2, group3)

    // Row height is the fitted group height plus that same 5% gap; the third line's height is not
    // used here.
    size.height = horizontalGroupSizes[1] + (horizontalGroupSizes[1] * RELATIVE_OFFSET_BETWEEN_ROWS)

    // Element i pairs lines[i] with textAreas[i], so the single line always lands in group3,
    // whatever the orientation.
    return MutableList(NUMBER_OF_ROWS) {
      TextDesignElement(lines[it], textAreas[it], attributes.font, 0f, true)
    }
  }

  enum class Orientation {
    right, left
  }

  companion object {
    const val DUMMY_ROW_HEIGHT = 1000f

    const val NUMBER_OF_ROWS = 3

    @JvmField
    val RELATIVE_OFFSET_BETWEEN_COLUMNS = 0.02f
    @JvmField
    val RELATIVE_OFFSET_BETWEEN_ROWS = 0.05f
  }
}
