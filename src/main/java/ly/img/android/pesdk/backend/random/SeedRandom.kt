package ly.img.android.pesdk.backend.random

import java.util.Random

/**
 * A generator whose sequence is fixed by its [seed]: setting the seed restarts the sequence, so the
 * same seed always gives the same values.
 */
open class SeedRandom {

    var seed: Long = 0
        set(value) {
            field = value
            random = Random(value)
        }

    protected var random = Random(seed)
        private set
}

/** Adds this generator to [pool] (e.g. a design's seed pool) and returns it. */
infix fun <T : SeedRandom> T.alsoAddTo(pool: MutableSet<SeedRandom>): T = also { pool.add(it) }
