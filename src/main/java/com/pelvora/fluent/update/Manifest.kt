/*
 * Top-level update manifest; android is null when the field is absent.
 */
package com.pelvora.fluent.update

import kotlinx.serialization.Serializable

@Serializable
data class Manifest(val android: Release? = null)
