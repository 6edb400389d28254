/*
 * Pairs a tag with a progress percent, as a Completion.
 */
package app.speech

data class Working(val tag: String, val percent: Int) : Completion
