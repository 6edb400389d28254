/*
 * Connection-test outcome holding the error message from a failed key check.
 */
package app.voice.state

data class Failure(val message: String) : ConnectionTest
