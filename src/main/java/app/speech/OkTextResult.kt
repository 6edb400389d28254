package app.speech

/**
 * The batch text result, under the name some callers use.
 */
typealias OkTextResult = OkText
