package ly.img.android.pesdk.backend.random

/** Picks a seeded value of the range that [range] gives at each [get], both ends included. */
class PseudoRangeRandom(private val range: () -> IntRange) : PseudoRandom() {
    /**
     * The range is read on every call. For example, 3..5 gives 3 + nextInt(3). An empty range
     * gives a bound of zero or less and throws.
     */
    fun get(): Int = next(range())
}
