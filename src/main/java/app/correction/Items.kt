package app.correction

/** A list of entries with content-based equality. */
data class Items(val items: List<Item>) : ItemsContent
