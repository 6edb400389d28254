/*
 * One learned term; addedMs defaults to zero when missing from JSON.
 */
package com.pelvora.fluent.core

import kotlinx.serialization.Serializable

@Serializable
data class LearnedWord(val term: String, val addedMs: Long = 0L)
