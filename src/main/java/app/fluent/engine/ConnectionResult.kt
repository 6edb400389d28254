package app.fluent.engine

import app.correction.AuthFailure
import app.correction.NetworkFailure
import app.correction.QuotaFailure
import app.correction.ServerFailure
import app.correction.ServiceException
import app.correction.UnknownException
import app.speech.httpClient
import java.net.UnknownHostException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request

/** Outcome of the API key test. */
sealed interface ConnectionResult {
    /** The key works for [model]. */
    data class Connected(val model: String) : ConnectionResult

    /** The key test failed with [error]. */
    data class Failed(val error: ServiceException) : ConnectionResult
}

/**
 * Where the Gemini API is reached: REST requests under [baseUrl], the live socket under the same
 * host with the ws/wss scheme.
 */
object GeminiApi {
    @Volatile
    var baseUrl: String = "https://generativelanguage.googleapis.com"

    val liveUrl: String
        get() = baseUrl.replaceFirst("http", "ws")
}

/**
 * Asks for the transcription model with [apiKey]: a 2xx answer means the key works, anything else
 * is mapped to the failure the service names.
 */
fun testConnection(apiKey: String): ConnectionResult {
    val request = Request.Builder()
        .url("${GeminiApi.baseUrl}/v1beta/models/gemini-3.5-transcribe")
        .header("x-goog-api-key", apiKey)
        .get()
        .build()
    return try {
        httpClient.newCall(request).execute().use { response ->
            val body = response.body?.string() ?: ""
            if (response.isSuccessful) {
                ConnectionResult.Connected("gemini-3.5-transcribe")
            } else {
                ConnectionResult.Failed(errorFor(response.code, body))
            }
        }
    } catch (e: UnknownHostException) {
        ConnectionResult.Failed(NetworkFailure)
    } catch (e: Throwable) {
        ConnectionResult.Failed(UnknownException(e.message ?: "test failed"))
    }
}

/** Maps an HTTP error [code] and its JSON [body] the way the live session maps its errors. */
fun errorFor(code: Int, body: String): ServiceException {
    val message = runCatching {
        Json.parseToJsonElement(body).jsonObject["error"]!!.jsonObject["message"]!!.jsonPrimitive.content
    }.getOrDefault("")
    return when {
        code == 429 || message.contains("quota", ignoreCase = true) -> QuotaFailure
        code == 400 || code == 401 || code == 403 -> AuthFailure
        else -> ServerFailure(message, code)
    }
}
