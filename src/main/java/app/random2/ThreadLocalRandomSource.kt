package app.random2

import app.random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/** RandomSource that returns the calling thread's ThreadLocalRandom. */
class ThreadLocalRandomSource : RandomSource() {
    /**
     * The instance belongs to the calling thread and should not be shared.
     */
    override fun getRandom(): Random = ThreadLocalRandom.current()
}
