package ly.img.android.pesdk.kotlin_extension

/** This value, but at least [min]. */
infix fun Float.butMin(min: Float): Float = if (this < min) min else this

/** This value, but at most [max]. */
infix fun Int.butMax(max: Int): Int = if (this > max) max else this

/** [value], but at least [min]. */
@JvmName("butMinOf")
fun butMin(value: Float, min: Float): Float = value butMin min

/** [value], but at most [max]. */
@JvmName("butMaxOf")
fun butMax(value: Int, max: Int): Int = value butMax max
