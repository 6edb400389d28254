package app.speech

/** Why the phone recognizer could not start or go on: [UnavailableState], [ErrorState] or [AndroidPermissionDenied]. */
interface RecognizerError

/** The name OfflineRecognizer gives the same outcome. */
typealias StartResult = RecognizerError

/** The app may not use the microphone for the recognizer. */
object AndroidPermissionDenied : RecognizerError {
    override fun toString(): String = "PermissionDenied"
}
