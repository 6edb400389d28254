/*
 * Supplies one Random per thread, created lazily on that thread's first getRandom call.
 */
package app.random

import java.util.Random

class RandomProvider : RandomSource() {

    val threadLocalRandom: ThreadLocal<Random> = object : ThreadLocal<Random>() {
        override fun initialValue(): Random = Random()
    }

    override fun getRandom(): Random = threadLocalRandom.get()

}
