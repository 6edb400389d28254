package dictation

import app.correction.ItemsContent

/** The recent-dictations panel's two messages: history turned off, and no dictations yet. */
object HistoryOff : ItemsContent

object NoDictations : ItemsContent
