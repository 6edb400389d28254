package storage

/** One dictation as the usage totals count it. */
data class ApplicationMeterPage(val words: Int, val endedAt: Long, val startedAt: Long)
