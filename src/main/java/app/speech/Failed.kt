/*
 * Pairs a tag with the reason it failed, as a Completion.
 */
package app.speech

data class Failed(val tag: String, val reason: String) : Completion
