package app.live

import android.util.Log
import app.correction.AuthFailure
import app.correction.GenericFailure
import app.correction.NetworkFailure
import app.correction.QuotaFailure
import app.correction.ServerFailure
import app.fluent.engine.errorFor
import app.speech.LiveSession
import java.net.ConnectException
import java.net.UnknownHostException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonObject
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The live session's socket events: sends the setup on open, and turns the service's frames into
 * readiness, interim and final transcript, completion and failures.
 */
internal class LiveSocketListener(private val session: LiveSession) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        // Encoding or send errors are swallowed here. If setup never completes, a later close or
        // failure is what ends the wait.
        runCatching {
            val payload = session.json.encodeToString(
                JsonObject.serializer(),
                buildJsonObject {
                    // The first frame is always {"setup": {...}}, and setupComplete answers it.
                    putJsonObject("setup") { session.writeSetup(this) }
                },
            )
            webSocket.send(payload)
        }
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        // Malformed or non-object frames parse to null and are ignored, so one bad frame never
        // ends the session.
        val message = runCatching { session.json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        // Receiving setupComplete is the only path that completes setupReady successfully.
        if (message["setupComplete"] != null && !session.setupReady.isCompleted) {
            session.setupReady.complete(Unit)
        }
        val error = message["error"]
        if (error != null) {
            val details = runCatching { error.jsonObject }.getOrNull()
            // The code stays 0 when the error has no numeric "code", so it counts as a
            // ServerFailure unless the message mentions quota.
            val code = details?.get("code")?.let { it.jsonPrimitive.content.toIntOrNull() } ?: 0
            val reason = details?.get("message")?.let { it.jsonPrimitive.content } ?: ""
            // Quota is checked first and also matches on the text; 400, 401 and 403 are the key.
            session.failure = errorFor(code, text)
            if (!session.setupReady.isCompleted) {
                session.setupReady.completeExceptionally(IllegalStateException(reason))
            }
            // An error still delivers whatever transcript has built up so far.
            completeTranscript()
            return
        }
        val serverContent = runCatching { message["serverContent"]?.jsonObject }.getOrNull() ?: return
        val partial = runCatching {
            serverContent["interimInputTranscription"]?.jsonObject?.get("text")?.jsonPrimitive?.content
        }.getOrNull()
        // Empty interim texts are dropped so listeners only see real partial updates.
        if (!partial.isNullOrEmpty()) session.onPartialTranscript(partial)
        val chunk = runCatching {
            serverContent["inputTranscription"]?.jsonObject?.get("text")?.jsonPrimitive?.content
        }.getOrNull()
        if (!chunk.isNullOrEmpty()) {
            // Chunks are trimmed and joined with one space: "hello" then " world " gives
            // "hello world".
            synchronized(session.transcript) {
                if (session.transcript.isNotEmpty() && !session.transcript.endsWith(" ")) {
                    session.transcript.append(' ')
                }
                session.transcript.append(chunk.trim())
            }
        }
        // The completion flag is accepted both at the top level and inside serverContent.
        val generationComplete =
            message.containsKey("generationComplete") || serverContent["generationComplete"] != null
        val turnComplete = serverContent["turnComplete"] != null
        if ((generationComplete || turnComplete) && !session.transcriptResult.isCompleted) {
            session.turnCompleted = true
            completeTranscript()
        }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        if (!session.setupReady.isCompleted) {
            // A failure recorded from an error frame is kept; GenericFailure only when nothing
            // explains why the socket closed before setup.
            session.failure = session.failure ?: GenericFailure
            session.setupReady.completeExceptionally(IllegalStateException("closed before setup: $code"))
        }
        completeTranscript()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        val code: Int? = response?.code
        // The HTTP status wins over the exception type; a 404 falls through to the exception.
        session.failure = if (code == 400 || code == 401 || code == 403) {
            AuthFailure
        } else if (code == 429) {
            QuotaFailure
        } else if (code != null && code >= 500) {
            ServerFailure(t.message ?: "", code)
        } else if (t is UnknownHostException || t is ConnectException) {
            NetworkFailure
        } else {
            GenericFailure
        }
        Log.w("Fluent", "Live socket failure code=$code", t)
        if (!session.setupReady.isCompleted) {
            session.setupReady.completeExceptionally(t)
        }
        completeTranscript()
    }

    /** Completes the transcript with the text so far, unless another path already did. */
    private fun completeTranscript() {
        if (session.transcriptResult.isCompleted) return
        val snapshot = synchronized(session.transcript) { session.transcript.toString() }
        session.transcriptResult.complete(snapshot)
    }
}
