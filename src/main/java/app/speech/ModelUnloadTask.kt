package app.speech

import kotlinx.coroutines.delay

/** End-of-dictation work: unloads the Phonon model after an idle delay. */
internal object ModelUnloadTask {
    /** Unload the model 2 minutes after dictation ends. */
    suspend fun unloadAfterDelay() {
        // 2 × 60 × 1000 = 120,000 ms; cancelling the calling coroutine skips the unload.
        delay((2 * 60L) * 1000)
        PhononManager.unload()
    }
}
