/*
 * Keeps running usage totals: firstSeen is passed for FIRST_SEEN only when c finds none there, and
 * the amount, use count and duration sums treat a missing value as 0, with a negative duration
 * adding nothing.
 */
package app.fluent.store

import k4.b_2

class UsageRecorder(private val increment: Int, private val firstSeen: Long, private val duration: Long) :
    (Any?) -> Any? {
    override fun invoke(p: Any?): Any? { val prefs = p as b_2
        if (prefs.c(AppStore.FIRST_SEEN) == null) prefs.e(AppStore.FIRST_SEEN, firstSeen)
        prefs.e(AppStore.TOTAL_AMOUNT, (prefs.c(AppStore.TOTAL_AMOUNT) as Long? ?: 0L) + increment)
        prefs.e(AppStore.USE_COUNT, (prefs.c(AppStore.USE_COUNT) as Long? ?: 0L) + 1L)
        prefs.e(AppStore.TOTAL_DURATION, (prefs.c(AppStore.TOTAL_DURATION) as Long? ?: 0L) + duration.coerceAtLeast(0L))
        return Unit }
}
