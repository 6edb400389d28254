package app.emoji.search

data class Key(
    val code: KeyType,
    val text: String = "",
    val units: Float = 1f,
)
