/*
 * Describes a key: its type, text and width in units.
 */
package app.emoji.search

data class EmojiKey(
    val code: KeyType,
    val text: String = "",
    val units: Float = 1f,
)
