package com.pelvora.fluent.data

import kotlinx.serialization.Serializable

@Serializable
data class TranscriptEntry(
    val id: Long,
    val timestampMs: Long,
    val text: String,
    val appLabel: String,
    val mode: String,
    val durationMs: Long,
    val viaFallback: Boolean,
    val offline: Boolean = false,
    val edited: Boolean = false,
    // The engine that produced this text; empty when not set.
    val engine: String = "",
) {
    /**
     * Replacing the text always sets edited to true; id, timestamp and every other field are kept.
     */
    fun withEditedText(text: String): TranscriptEntry = copy(text = text, edited = true)
}
