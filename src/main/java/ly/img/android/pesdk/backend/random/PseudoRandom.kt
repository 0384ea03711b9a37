package ly.img.android.pesdk.backend.random

/** Seeded integers and picks. */
open class PseudoRandom : SeedRandom() {

    /** A value in [range], both ends included. */
    fun next(range: IntRange): Int = range.first + random.nextInt(range.last - range.first + 1)

    /** A value in 0 until [bound]. */
    fun next(bound: Int): Int = random.nextInt(bound)

    /** One element of [list]. */
    fun <T> pickNext(list: List<T>): T = list[next(list.size)]
}
