package ly.img.android.pesdk.kotlin_extension

import android.support.annotation.Size

/** Two sizes as one array: width and height of the first, then of the second. */
@Size(4)
fun Size2(f1: Float, f2: Float, f3: Float, f4: Float): FloatArray = floatArrayOf(f1, f2, f3, f4)

/** Three floats as one array. */
@Size(3)
fun Float3(a: Float, b: Float, c: Float): FloatArray = floatArrayOf(a, b, c)

/** The width of a size array (index 0). */
fun FloatArray.width(): Float = this[0]

/** The height of a size array (index 1). */
fun FloatArray.height(): Float = this[1]

/** Multiplies every value of [array] by [factor], in place. */
fun scaleAll(array: FloatArray, factor: Float) {
    // Changes the caller's array in place; an empty array is left as it is.
    for (i in array.indices) array[i] *= factor
}
