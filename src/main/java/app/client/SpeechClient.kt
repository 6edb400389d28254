package app.client

import android.util.Base64
import app.correction.NetworkFailure
import app.correction.UnknownException
import app.fluent.engine.GeminiApi
import app.fluent.engine.errorFor
import app.speech.BatchOutcome
import app.speech.Err
import app.speech.OkText
import app.speech.httpClient
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The batch transcription request: one WAV recording sent to the model's generateContent with
 * [apiKey], answered within [timeoutSeconds].
 */
internal class SpeechClient(private val apiKey: String, private val timeoutSeconds: Int) {

    /**
     * Transcribes [wav] with [model]; [vocabulary] and the spoken [languages] go into the prompt.
     */
    fun transcribe(wav: ByteArray, model: String, vocabulary: List<String>, languages: List<String>): BatchOutcome {
        val prompt = "Transcribe this audio exactly as spoken. Reply with the transcript only." +
            (if (languages.isEmpty()) "" else " Languages: " + languages.joinToString(", ") + ".") +
            (if (vocabulary.isEmpty()) "" else " Vocabulary: " + vocabulary.joinToString(", ") + ".")
        val body = buildJsonObject {
            putJsonArray("contents") {
                addJsonObject {
                    put("role", "user")
                    putJsonArray("parts") {
                        addJsonObject { put("text", prompt) }
                        addJsonObject {
                            putJsonObject("inline_data") {
                                put("mime_type", "audio/wav")
                                put("data", Base64.encodeToString(wav, Base64.NO_WRAP))
                            }
                        }
                    }
                }
            }
        }
        val request = Request.Builder()
            .url("${GeminiApi.baseUrl}/v1beta/models/$model:generateContent")
            .header("x-goog-api-key", apiKey)
            .post(Json.encodeToString(JsonObject.serializer(), body).toRequestBody("application/json".toMediaType()))
            .build()
        val client = httpClient.newBuilder().callTimeout(timeoutSeconds.toLong(), TimeUnit.SECONDS).build()
        return try {
            client.newCall(request).execute().use { response ->
                val text = response.body?.string() ?: ""
                if (!response.isSuccessful) return Err(errorFor(response.code, text))
                // The text parts of the first candidate, joined.
                val parts = Json.parseToJsonElement(text).jsonObject["candidates"]!!.jsonArray[0]
                    .jsonObject["content"]!!.jsonObject["parts"]!!.jsonArray
                OkText(parts.mapNotNull { it.jsonObject["text"]?.jsonPrimitive?.content }.joinToString("").trim())
            }
        } catch (e: UnknownHostException) {
            Err(NetworkFailure)
        } catch (e: Exception) {
            Err(UnknownException(e.message ?: "batch transcription failed"))
        }
    }
}
