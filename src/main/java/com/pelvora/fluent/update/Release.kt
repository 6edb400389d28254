/*
 * One release entry. Only version, url and sha256 are required, and code, size and notes fall back
 * to defaults.
 */
package com.pelvora.fluent.update

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val version: String,
    val code: Int = 0,
    val url: String,
    val sha256: String,
    val size: Long = 0,
    val notes: String = "",
)
