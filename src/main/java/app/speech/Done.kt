/*
 * Completion data class carrying a single tag string.
 */
package app.speech

internal data class Done(val tag: String) : Completion
