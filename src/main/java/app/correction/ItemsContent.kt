package app.correction

/** What the recent-dictations panel lists: history turned off, no dictations yet, or [Items]. */
interface ItemsContent
