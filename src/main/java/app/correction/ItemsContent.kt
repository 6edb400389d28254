package app.correction

/** What the recent-dictations panel lists: history turned off, no dictations yet, or [Items]. */
sealed interface ItemsContent {
    object Disabled : ItemsContent
    object Empty : ItemsContent
}
