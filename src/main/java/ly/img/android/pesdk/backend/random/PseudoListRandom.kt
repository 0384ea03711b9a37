package ly.img.android.pesdk.backend.random

/** Picks a seeded element of the list that [list] gives at each [get]. */
class PseudoListRandom<T>(private val list: () -> List<T>) : PseudoRandom() {
    /**
     * The list is read on every call. An empty list throws, because the bound becomes 0.
     */
    fun get(): T = pickNext(list())
}
