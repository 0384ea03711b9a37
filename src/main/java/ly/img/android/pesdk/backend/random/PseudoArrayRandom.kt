package ly.img.android.pesdk.backend.random

/** Picks a seeded element of the array that [array] gives at each [get]. */
class PseudoArrayRandom<T>(private val array: () -> Array<T>) : PseudoRandom() {
    /**
     * The array is fetched on every call, so changes show at the next pick. An empty array throws
     * from nextInt(0).
     */
    fun get(): T = array().let { it[next(it.size)] }
}
