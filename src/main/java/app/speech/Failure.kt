/*
 * An install state that carries the error message of a failed model download or install.
 */
package app.speech

data class Failure(val message: String) : PhononInstallState {
    /**
     * Prints as "Failed", not the class name.
     */
    override fun toString(): String = "Failed(message=$message)"
}
