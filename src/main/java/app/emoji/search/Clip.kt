/*
 * Immutable record pairing text with an id, an at value and a pinned flag.
 */
package app.emoji.search

data class Clip(val id: Long, val text: String, val at: Long, val pinned: Boolean)
