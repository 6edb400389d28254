package app.correction

/**
 * Why a transcription or a request to the speech service failed; [message] is shown to the user.
 */
abstract class ServiceException(override val message: String) : Exception(message)

/** The same failure as callers of the live session name it. */
typealias ProviderResult = ServiceException

/** The service refused the API key (HTTP 400, 401 or 403). */
object AuthFailure : ServiceException("The Gemini API key was rejected") {
    override fun toString(): String = "AuthFailure"
}

/** The key's quota is used up (HTTP 429 or a message naming the quota). */
object QuotaFailure : ServiceException("The Gemini quota is used up") {
    override fun toString(): String = "QuotaFailure"
}

/** The service could not be reached. */
object NetworkFailure : ServiceException("No network connection") {
    override fun toString(): String = "NetworkFailure"
}

/** The connection ended without a reason. */
object GenericFailure : ServiceException("The connection to Gemini failed") {
    override fun toString(): String = "GenericFailure"
}

/** The live session did not become ready in time. */
object ConnectTimeout : ServiceException("Gemini did not answer in time") {
    override fun toString(): String = "ConnectTimeout"
}

/** The service answered with an error [code] and [reason]. */
data class ServerFailure(val reason: String, val code: Int) :
    ServiceException(reason.ifBlank { "Gemini error $code" })

/** Any other failure, described by its message. */
data class UnknownException(val reason: String) : ServiceException(reason)

/** Offline recognizer outcomes that are failures. */
object MetricsStatus {
    /** Nothing was heard. */
    val EMPTY: ServiceException = UnknownException("Nothing was heard")
}
