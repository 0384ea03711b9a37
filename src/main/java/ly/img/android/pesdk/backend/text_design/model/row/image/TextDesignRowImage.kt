/*
 * Lays out and draws a single text row flanked by one or two tinted images. getImageSize fits the
 * image width, doubled when rightImage is set, beside the text width within the frame. textFrame
 * then narrows the parent text frame by that width on the image side or on both sides.
 * calculateLayoutElements appends image elements after the parent's text elements, and render
 * reads them by position: index 0 as text, 1 as the left image, 2 as the right image. Both image
 * slots are sized from leftImage alone.
 */
package ly.img.android.pesdk.backend.text_design.model.row.image

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.ImageDrawMode
import ly.img.android.pesdk.kotlin_extension.drawImage
import ly.img.android.pesdk.kotlin_extension.setTintColorFilter

internal open class TextDesignRowImage(
  words: Words,
  width: Float,
  attributes: TextDesignAttributes,
  var leftImage: ImageSource? = null,
  var rightImage: ImageSource? = null,
  var imagePosition: ImagePosition = ImagePosition.left
) : TextDesignRowSingle(words, width, attributes) {

  enum class ImagePosition {
    left, right
  }

  fun getImageSize(): SizeValue {
    // Without a leftImage the size starts at zero, so the images take no width even if rightImage
    // is set.
    val imageSize = leftImage?.size ?: ImageSize.ZERO

    return words.joined(1).firstOrNull()?.let { text ->
      val textBounds = DrawableFont(attributes.font).boundsOf(text, 1000f)
      // With two images, e.g. a 100 by 100 leftImage, a 200 by 100 block is fitted, and the fitted
      // width is halved back to one image.
      val imageCount = if (rightImage != null) 2 else 1
      val newSize = TextDesignUtils.fitTwoInWidth(
        frame.width,
        imageSize.width * imageCount.toFloat(), imageSize.height.toFloat(),
        textBounds.width, textBounds.height
      )
      SizeValue(newSize[0] / imageCount, newSize[1])
    } ?: SizeValue(imageSize)
  }

  /**
   * Recomputed on each read, measuring getImageSize again; the copy obtained from super.textFrame
   * is what the caller receives.
   */
  override val textFrame: MultiRect get() {
    val textFrame = MultiRect.obtain(super.textFrame)
    val imageSize = getImageSize()

    // One image cuts width from the side named by imagePosition; two images cut it from both
    // sides.
    if (rightImage == null) {
      if (imagePosition == ImagePosition.left) {
        textFrame.left = textFrame.left + imageSize.width
      } else {
        textFrame.right = textFrame.right - imageSize.width
      }
    } else {
      textFrame.left = textFrame.left + imageSize.width
      textFrame.right = textFrame.right - imageSize.width
    }

    return textFrame
  }

  override fun calculateLayoutElements(): MutableList<TextDesignElement> {
    val elements = super.calculateLayoutElements()

    val leftImageRect = MultiRect.obtain()
    leftImageRect.top = frame.top
    leftImageRect.left = frame.left
    // The image rectangle starts at the frame's top-left corner before any shift.
    leftImageRect.right = leftImageRect.left + getImageSize().width
    leftImageRect.bottom = leftImageRect.top + getImageSize().height
    if (rightImage == null) {
      if (imagePosition == ImagePosition.right) {
        // A lone right-hand image moves right by the narrowed text frame width, so it follows the
        // text.
        leftImageRect.offset(textFrame.width, 0f)
      }
    }
    // The text argument is only a label; render draws images from leftImage and rightImage, not
    // from this element's text.
    elements.add(TextDesignElement("stickerClock", leftImageRect, attributes.font))
    if (rightImage != null) {
      // If the parent returned no elements, no right image element is added.
      elements.firstOrNull()?.let { firstElement ->
        val rightImageRect = MultiRect.obtain(leftImageRect)
        // The right image is shifted by the width of the first element minus its own width.
        rightImageRect.offset(firstElement.frame.width - rightImageRect.width, 0f)

        elements.add(TextDesignElement("stickerClock", rightImageRect, attributes.font))
      }
    }

    return elements
  }

  override fun render(canvas: Canvas) {
    // Relies on calculateLayoutElements having put the text element first and at least one image
    // element after it.
    val textElement = elements[0]
    val imageElement = elements[1]

    canvas.save()
    val textPaint = TextPaint().apply {
      typeface = DrawableFont(textElement.font).font
      isAntiAlias = true
      isFilterBitmap = true
      textAlign = Paint.Align.LEFT
    }
    // The alignment from attributes replaces the LEFT set just above.
    textPaint.textAlign = attributes.alignment
    // Text size matches the 1000 measuring height used in getImageSize.
    textPaint.textSize = 1000f
    textPaint.color = attributes.textColor
    canvas.drawTextAccurateInFrame(textElement.text, textPaint, textFrame(textElement, 1000f), true)
    canvas.restore()

    val paint = Paint().apply {
      isAntiAlias = true
      isFilterBitmap = true
      // Both images are tinted with the text color.
      setTintColorFilter(attributes.textColor)
    }

    // elements[1] holds the only image rectangle when there is one image, even when it sits on the
    // right.
    imageElement.let { element ->
      leftImage?.let { image ->
        val destination = MultiRect.obtain(element.frame)
        canvas.drawImage(image, destination, paint, ImageDrawMode.FIT)
        // Only the pooled copy is recycled; the element's own frame stays in place.
        destination.recycle()
      }
    }
    if (elements.size > 2) {
      val rightImageElement = elements[2]
      // apply mutates the stored frame, moving the right image to start at the text element's
      // right edge; repeated renders land on the same spot.
      val frame = rightImageElement.frame.apply { offsetTo(elements[0].frame.right, top) }
      rightImage?.let { image ->
        val destination = MultiRect.obtain(frame)
        canvas.drawImage(image, destination, paint, ImageDrawMode.FIT)
        destination.recycle()
      }
    }
  }

}
