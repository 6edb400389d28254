/*
 * Keeps learned words, replacement rules and pending entries as an immutable JSON-serializable
 * snapshot; parse rebuilds one from stored text and withoutTerm returns a reduced copy.
 */
package com.pelvora.fluent.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.util.Locale

/**
 * Learned words, replacement rules and pending entries. Persisted as JSON.
 */
@Serializable
data class LearnedState(
    val words: List<LearnedWord> = emptyList(),
    val rules: List<ReplacementRule> = emptyList(),
    val pending: Map<String, Int> = emptyMap(),
) {
    fun wordTerms(): List<String> = words.map { it.term }

    /**
     * Drops every word and rule whose term matches ignoring case, so "Kotlin" also removes
     * "kotlin"; pending is kept unchanged.
     */
    fun withoutTerm(term: String): LearnedState {
        val key = normalize(term)
        return copy(
            words = words.filter { normalize(it.term) != key },
            rules = rules.filter { normalize(it.term) != key },
        )
    }

    companion object {
        internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun parse(raw: String?): LearnedState {
            if (raw.isNullOrBlank()) return LearnedState()
            // Malformed or mismatched JSON yields an empty state instead of throwing.
            return runCatching { json.decodeFromString(serializer(), raw) }.getOrDefault(LearnedState())
        }

        internal fun normalize(term: String): String = term.lowercase(Locale.ROOT)
    }
}
