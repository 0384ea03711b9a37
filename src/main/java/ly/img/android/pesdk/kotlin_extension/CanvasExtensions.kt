package ly.img.android.pesdk.kotlin_extension

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import ly.img.android.pesdk.backend.decoder.ImageSource
import kotlin.math.min

/**
 * Drawing helpers for images: how an image is placed in its rect, nine-patch cap insets and a
 * colour tint.
 */
enum class ImageDrawMode {
    /** The image fills the rect, stretched if needed (as Matrix.ScaleToFit.FILL). */
    FIT,
    /** The image keeps its aspect, as large as fits, centred in the rect (as Matrix.ScaleToFit.CENTER). */
    CENTER
}

/**
 * Draws [image] into [rect] as [mode] says. Cap insets are pixel margins of the bitmap (left, top,
 * right and bottom of the Rect); when any is set, those margins keep their size (shrunk only when
 * the rect is too small for them) and only the middle parts stretch, as a nine-patch.
 */
fun Canvas.drawImage(image: ImageSource, rect: RectF, paint: Paint?, mode: ImageDrawMode, capInsets: Rect? = null) {
    val bitmap = image.bitmap
    val destination = when (mode) {
        ImageDrawMode.FIT -> RectF(rect)
        ImageDrawMode.CENTER -> {
            // For example, a 200 x 100 rect and a 50 x 50 bitmap give a scale of 2, and a 100 x
            // 100 image centred in the rect.
            val scale = min(rect.width() / bitmap.width, rect.height() / bitmap.height)
            val width = bitmap.width * scale
            val height = bitmap.height * scale
            RectF(
                rect.centerX() - width / 2, rect.centerY() - height / 2,
                rect.centerX() + width / 2, rect.centerY() + height / 2
            )
        }
    }

    // All-zero insets are drawn as one plain stretched bitmap.
    if (capInsets == null || (capInsets.left == 0 && capInsets.top == 0 && capInsets.right == 0 && capInsets.bottom == 0)) {
        drawBitmap(bitmap, null, destination, paint)
    } else {
        drawNinePatch(bitmap, destination, paint, capInsets)
    }
}

private fun Canvas.drawNinePatch(bitmap: Bitmap, destination: RectF, paint: Paint?, capInsets: Rect) {
    // The cut lines in the bitmap; for example, width 30 with caps of 10 and 10 gives 0, 10, 20,
    // 30.
    val sourceX = intArrayOf(0, capInsets.left, bitmap.width - capInsets.right, bitmap.width)
    val sourceY = intArrayOf(0, capInsets.top, bitmap.height - capInsets.bottom, bitmap.height)

    val horizontalCaps = (capInsets.left + capInsets.right).toFloat()
    val verticalCaps = (capInsets.top + capInsets.bottom).toFloat()
    // Caps shrink only when the destination is smaller than both together; for example, caps of 10
    // + 10 into 15 px give a scale of 0.75, caps of 7.5 each and an empty middle column.
    val scaleX = if (destination.width() < horizontalCaps) destination.width() / horizontalCaps else 1f
    val scaleY = if (destination.height() < verticalCaps) destination.height() / verticalCaps else 1f
    val destinationX = floatArrayOf(
        destination.left,
        destination.left + capInsets.left * scaleX,
        destination.right - capInsets.right * scaleX,
        destination.right
    )
    val destinationY = floatArrayOf(
        destination.top,
        destination.top + capInsets.top * scaleY,
        destination.bottom - capInsets.bottom * scaleY,
        destination.bottom
    )

    // Without anti-aliasing the slices tile exactly, so no seams show between them.
    val slicePaint = (if (paint != null) Paint(paint) else Paint(Paint.FILTER_BITMAP_FLAG)).apply {
        // This is a copy, so the caller's paint keeps its own setting. With no paint given, bitmap
        // filtering smooths the stretched slices.
        isAntiAlias = false
    }
    val source = Rect()
    val slice = RectF()
    for (column in 0..2) {
        for (row in 0..2) {
            source.set(sourceX[column], sourceY[row], sourceX[column + 1], sourceY[row + 1])
            slice.set(destinationX[column], destinationY[row], destinationX[column + 1], destinationY[row + 1])
            // Zero-width caps and collapsed middles give empty slices, which are skipped.
            if (!source.isEmpty && !slice.isEmpty) {
                drawBitmap(bitmap, source, slice, slicePaint)
            }
        }
    }
}

/**
 * Makes the paint draw everything in [color], keeping the alpha of what is drawn.
 */
fun Paint.setTintColorFilter(color: Int) {
    // SRC_IN keeps the drawn alpha and replaces the colour: an opaque pixel takes the full colour,
    // and a transparent one stays transparent.
    colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
