package app.speech

import android.util.Base64
import app.correction.ConnectTimeout
import app.correction.ProviderResult
import app.correction.SessionMode
import app.correction.UnknownException
import app.fluent.engine.GeminiApi
import app.live.LiveSocketListener
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket

/**
 * One live transcription session over a WebSocket: connect() opens it,
 * sendAudio() streams 16 kHz PCM as base64 JSON messages, and stop() ends the
 * audio stream and returns the transcript.
 */
internal class LiveSession(
    private val apiKey: String,
    private val mode: SessionMode,
    private val languageCodes: List<String>,
    private val hints: List<String>?,
    private val callback: ((String) -> Unit)?,
) {
    internal val json = Json { ignoreUnknownKeys = true }
    // Own client for the socket: no read timeout between events, 20 s pings.
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .build()
    /**
     * Completing this marks the session ready; connect() waits on it for at most 6 s.
     */
    val setupReady = CompletableDeferred<Unit>()
    /**
     * Carries the final transcript; stop() waits on it for at most 12 s and treats a blank one as
     * null.
     */
    val transcriptResult = CompletableDeferred<String>()

    var webSocket: WebSocket? = null
    // Transcript text received so far; read under its own monitor.
    val transcript = StringBuilder()
    @Volatile var connected = false
    // Failure recorded for this session; connect() reports it in place of a generic error.
    @Volatile var failure: ProviderResult? = null
    // Set when the service says the turn is complete.
    @Volatile var turnCompleted = false
    /**
     * Set once by close(); afterwards sendAudio() sends nothing and stop() only returns the
     * accumulated text.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Keeps activityStart to one message per session, and lets stop() send activityEnd only when a
     * start went out.
     */
    private val activityStarted = AtomicBoolean(false)

    /**
     * The setup message: the live transcription model with only input transcription, manual
     * activity signals (the app sends activityStart/activityEnd), the spoken languages and, in
     * Smart mode, the vocabulary hints.
     */
    fun writeSetup(builder: JsonObjectBuilder) {
        builder.put("model", "models/gemini-3.5-transcribe-live")
        builder.putJsonObject("generationConfig") {
            putJsonArray("responseModalities") { add(JsonPrimitive("TEXT")) }
        }
        builder.putJsonObject("realtimeInputConfig") {
            putJsonObject("automaticActivityDetection") { put("disabled", true) }
        }
        builder.putJsonObject("inputAudioTranscription") {
            if (languageCodes.isNotEmpty()) {
                putJsonArray("languageCodes") { languageCodes.forEach { add(JsonPrimitive(it)) } }
            }
        }
        builder.putJsonObject("systemInstruction") {
            putJsonArray("parts") {
                addJsonObject {
                    val verbatim = mode == SessionMode.VERBATIM
                    val words = hints.orEmpty().filter { it.isNotBlank() }
                    put(
                        "text",
                        (if (verbatim) "Transcribe verbatim." else "Transcribe the speech as clean written text.") +
                            (if (words.isEmpty()) "" else " Vocabulary: " + words.joinToString(", ")),
                    )
                }
            }
        }
    }

    /** A non-empty interim transcript arrived. */
    fun onPartialTranscript(text: String) {
        callback?.invoke(text)
    }

    fun sendActivityStart() {
        if (!activityStarted.compareAndSet(false, true)) return
        send(buildJsonObject {
            putJsonObject("realtimeInput") { putJsonObject("activityStart") {} }
        })
    }

    /**
     * Idempotent teardown: closes the socket and shuts down the client's
     * dispatcher; later calls do nothing.
     */
    fun close() {
        // compareAndSet lets exactly one caller run the teardown, even when two paths race to
        // close.
        if (!stopped.compareAndSet(false, true)) return
        runCatching { webSocket?.close(1000, "done") }
        // This client belongs to this session alone, so shutting its executor touches no other
        // connection.
        runCatching { http.dispatcher.executorService.shutdown() }
        // With the socket cleared, send() becomes a no-op.
        webSocket = null
    }

    /**
     * Open the connection and wait up to 6 s for the session to become ready.
     * Returns null when ready; otherwise the recorded failure, or a timeout
     * result / an error built from the exception when none was recorded.
     */
    suspend fun connect(): ProviderResult? {
        val request = Request.Builder()
            .url("${GeminiApi.liveUrl}/ws/google.ai.generativelanguage.v1beta.GenerativeService.BidiGenerateContent?key=$apiKey")
            .build()
        webSocket = http.newWebSocket(request, LiveSocketListener(this))
        return try {
            withTimeout(6000L) {
                setupReady.await()
            }
            null
        } catch (e: TimeoutCancellationException) {
            // A failure recorded during the wait is more specific than the generic timeout, so it
            // wins.
            failure ?: ConnectTimeout
        } catch (t: Throwable) {
            failure ?: UnknownException(t.message ?: "live connect failed")
        }
    }

    /**
     * End of utterance: signal that no more audio is coming, wait up to 12 s
     * for the final transcript, then close. On timeout or any error the
     * transcript accumulated so far is returned instead. A blank transcript
     * yields null.
     */
    suspend fun stop(): String? {
        // Already torn down: send nothing and just return what has accumulated.
        if (stopped.get()) return transcript.toString().ifBlank { null }
        if (activityStarted.get()) {
            send(buildJsonObject {
                putJsonObject("realtimeInput") {
                    putJsonObject("activityEnd") {}
                }
            })
        }
        // audioStreamEnd goes out in every case, after any activityEnd.
        send(buildJsonObject {
            putJsonObject("realtimeInput") {
                put("audioStreamEnd", true)
            }
        })
        // Besides the timeout, runCatching also catches a failure of the deferred itself; both
        // fall back to the accumulated text.
        val streamed = runCatching {
            withTimeout(12000L) {
                transcriptResult.await()
            }.ifBlank { null }
        }.getOrElse {
            // Timeout or transport error: return what has arrived so far.
            return finalTranscript()
        }
        // Only the success path closes here; the fallback closes inside finalTranscript().
        close()
        return streamed
    }

    /** The accumulated transcript (null when blank); closes the session either way. */
    private fun finalTranscript(): String? {
        return try {
            synchronized(transcript) { transcript.toString() }
                .ifBlank { null }
        } finally {
            // In finally so the session closes even if reading the text throws.
            close()
        }
    }

    /** Sends one JSON message; does nothing without a socket and ignores send errors. */
    fun send(message: JsonObject) {
        val ws = webSocket ?: return
        runCatching { ws.send(json.encodeToString(JsonObject.serializer(), message)) }
    }

    fun sendAudio(pcm: ByteArray) {
        if (stopped.get()) return // nothing is sent after teardown
        // NO_WRAP keeps line breaks out of the JSON string; every 3 bytes become 4 characters, so
        // 3,000 bytes encode to 4,000.
        val encoded = Base64.encodeToString(pcm, Base64.NO_WRAP)
        send(buildJsonObject {
            putJsonObject("realtimeInput") {
                putJsonObject("audio") {
                    put("data", encoded)
                    // The declared rate must match the samples passed to sendAudio().
                    put("mimeType", "audio/pcm;rate=16000")
                }
            }
        })
    }
}
