package app.fluent.store

import k4.b_2

class UsageRecorder(private val increment: Int, private val firstSeen: Long, private val duration: Long) :
    (Any?) -> Any? {
    override fun invoke(p: Any?): Any? { val p1 = p as b_2
        // FIRST_SEEN is written only when absent, so later calls keep the earliest value.
        if (p1.c(AppStore.FIRST_SEEN) == null) p1.e(AppStore.FIRST_SEEN, firstSeen)
        p1.e(AppStore.TOTAL_AMOUNT, (p1.c(AppStore.TOTAL_AMOUNT) as Long? ?: 0L) + increment)
        p1.e(AppStore.USE_COUNT, (p1.c(AppStore.USE_COUNT) as Long? ?: 0L) + 1L)
        // Missing counters start at 0L, and a negative duration adds nothing.
        p1.e(AppStore.TOTAL_DURATION, (p1.c(AppStore.TOTAL_DURATION) as Long? ?: 0L) + duration.coerceAtLeast(0L))
        return Unit }
}
