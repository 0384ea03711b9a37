package ly.img.android.pesdk.backend.random

/** A seeded boolean that is false and true in the ratio [weightFalse] : [weightTrue]. */
class PseudoBoolRandom(private val weightFalse: Int = 1, private val weightTrue: Int = 1) : PseudoRandom() {
    /**
     * With weights 1 and 3, next(4) gives 0..3 and true for 1..3, which is 3 in 4. Both weights at
     * zero throw.
     */
    fun get(): Boolean = next(weightFalse + weightTrue) >= weightFalse
}
