package ly.img.android.pesdk.backend.text_design.model

import android.support.annotation.Size
import kotlin.jvm.JvmStatic
import ly.img.android.pesdk.kotlin_extension.Size2

class TextDesignUtils {

    companion object {

        /**
         * This method will scale two given size to fit into a given max width while keeping
         * the ratio of both objects.
         *
         * After it has scaled them it will return a field with four floats, where
         *  0 - first object width
         *  1 - first object height
         *  2 - second object width
         *  3 - second object height
         */
        @Size(4)
        @JvmStatic
        fun fitTwoInWidth(frameWidth: Float,
                          firstObjWidth: Float,
                          firstObjHeight: Float,
                          secondObjWidth: Float,
                          secondObjHeight: Float): FloatArray{
            // Both objects end up with the same height h, placed side by side, so that h·(w1/h1 +
            // w2/h2) = frameWidth. For example, frame 300 with 100x50 and 50x50 gives 200x100 and
            // 100x100. If the denominator is zero, the result is NaN or Infinity.
            val nFw = frameWidth * (firstObjWidth * secondObjHeight) / (firstObjWidth * secondObjHeight + firstObjHeight * secondObjWidth)
            val nFh = frameWidth * (firstObjHeight * secondObjHeight) / (firstObjWidth * secondObjHeight + firstObjHeight * secondObjWidth)
            // The second width takes the remainder of the frame, so the two widths always sum to
            // frameWidth.
            return Size2(f1 = nFw, f2 = nFh, f3 = frameWidth - nFw, f4 = nFh)
        }

        /**
         * This method will scale two given size to fit into a given max height while keeping
         * the ratio of both objects.
         *
         * After it has scaled them it will return a field with four floats, where
         *  0 - first object width
         *  1 - first object height
         *  2 - second object width
         *  3 - second object height
         */
        @Size(4)
        @JvmStatic
        fun fitTwoInHeight(frameHeight: Float,
                           firstObjWidth: Float,
                           firstObjHeight: Float,
                           secondObjWidth: Float,
                           secondObjHeight: Float): FloatArray{
            // Both objects get the same width w, stacked vertically. For example, frame 300 with
            // 100x50 and 50x50 gives 200x100 and 200x200. If the denominator is zero, the result
            // is NaN or Infinity.
            val nFw = frameHeight * (firstObjWidth * secondObjWidth) / (firstObjWidth * secondObjHeight + firstObjHeight * secondObjWidth)
            val nFh = frameHeight * (firstObjHeight * secondObjWidth) / (firstObjWidth * secondObjHeight + firstObjHeight * secondObjWidth)
            // The second height takes the remainder of the frame, so the two heights sum to
            // frameHeight.
            return Size2(f1 = nFw, f2 = nFh, f3 = nFw, f4 = frameHeight - nFh)
        }
    }
}
