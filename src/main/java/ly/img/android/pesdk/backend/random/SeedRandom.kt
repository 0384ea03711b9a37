package ly.img.android.pesdk.backend.random

import java.util.SplittableRandom

/**
 * A generator whose sequence is fixed by its [seed]: setting the seed restarts the sequence, so the
 * same seed always gives the same values, and nearby seeds give unrelated ones.
 */
open class SeedRandom {

    var seed: Long = 0
        set(value) {
            field = value
            // A new generator is made on each set, so setting the same seed again restarts the
            // sequence.
            random = SplittableRandom(value)
        }

    /**
     * This is declared after seed, so it reads the already set 0, and an unseeded generator is
     * reproducible.
     */
    protected var random = SplittableRandom(seed)
        private set
}

/** Adds this generator to [pool] (e.g. a design's seed pool) and returns it. */
infix fun <T : SeedRandom> T.alsoAddTo(pool: MutableSet<SeedRandom>): T = also { pool.add(it) }
