package com.pelvora.fluent.core

import kotlinx.serialization.Serializable

/**
 * count starts at 1 when the stored JSON omits it.
 */
@Serializable
data class ReplacementRule(
    /** What was heard. */
    val heard: String,
    /** What it should have been. */
    val term: String,
    val count: Int = 1,
)
