/*
 * Data class pairing dictated text with its route; toString prints both.
 */
package app.speech

/** A finished piece of dictated text and the route it is delivered on. */
internal data class RoutedText(val text: String, val route: String) : SpeechEvent {
    override fun toString(): String = "Text(text=$text, route=$route)"
}
