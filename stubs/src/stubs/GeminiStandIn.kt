/*
 * Stand-in for the Gemini API (generativelanguage.googleapis.com) on localhost: the model GET the
 * key test makes, the batch generateContent request with inline WAV audio, and the live
 * BidiGenerateContent WebSocket (setup / realtimeInput frames in, setupComplete / interim and final
 * inputTranscription / turnComplete out). Audio is really transcribed with Debian's pocketsphinx
 * (pocketsphinx_continuous, model from pocketsphinx-en-us); interim text is sent while audio
 * arrives. A key other than the one it was started with is refused (403, none at all 401).
 * Tests and the start command point GeminiApi.baseUrl at it. [liveDown] makes the live socket
 * refuse with 503, as an outage of the live service would.
 */
package stubs

import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class GeminiStandIn(private val apiKey: String) : AutoCloseable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val baseUrl = "http://127.0.0.1:${server.localPort}"
    @Volatile var liveDown = false

    init {
        thread(isDaemon = true, name = "gemini-stand-in") {
            while (!server.isClosed) {
                val socket = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { runCatching { socket.use { serve(it) } } }
            }
        }
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val out = socket.getOutputStream()
        val requestLine = readLine(input) ?: return
        val headers = HashMap<String, String>()
        while (true) {
            val line = readLine(input) ?: return
            if (line.isEmpty()) break
            val colon = line.indexOf(':')
            if (colon > 0) headers[line.substring(0, colon).trim().lowercase()] = line.substring(colon + 1).trim()
        }
        val (method, target) = requestLine.split(" ").let { it[0] to it[1] }
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').filter { it.contains('=') }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ByteArray(headers["content-length"]?.toInt() ?: 0).also { readFully(input, it) }
        val key = headers["x-goog-api-key"] ?: query["key"]
        if (key != apiKey) {
            val code = if (key.isNullOrEmpty()) 401 else 403
            return respond(out, code, error(code, "API key not valid. Please pass a valid API key."))
        }
        when {
            headers["upgrade"].equals("websocket", ignoreCase = true) && path.endsWith("BidiGenerateContent") ->
                if (liveDown) respond(out, 503, error(503, "The live service is unavailable."))
                else live(input, out, headers["sec-websocket-key"] ?: "")
            // Any model name under /v1beta/models/ is answered with just its name, while the real
            // models.get returns the model's full description, such as display name and token
            // limits, and answers 404 for a model that does not exist.
            method == "GET" && path.startsWith("/v1beta/models/") ->
                respond(out, 200, """{"name":"models/${path.removePrefix("/v1beta/models/")}"}""")
            // Only the first inline audio part of the first content is used, and any prompt text
            // or generation config is ignored; the reply carries only the transcript, without the
            // usage metadata or finish reason that the real service includes.
            method == "POST" && path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") -> {
                val parts = Json.parseToJsonElement(String(body)).jsonObject["contents"]!!.jsonArray[0]
                    .jsonObject["parts"]!!.jsonArray
                val audio = parts.firstNotNullOf { it.jsonObject["inline_data"]?.jsonObject?.get("data")?.jsonPrimitive?.content }
                val wav = Base64.getDecoder().decode(audio)
                val text = transcribe(wav.copyOfRange(44, wav.size))
                respond(out, 200, """{"candidates":[{"content":{"role":"model","parts":[{"text":${JsonPrimitive(text)}}]}}]}""")
            }
            else -> respond(out, 404, error(404, "Not found: $path"))
        }
    }

    /** One live session: audio collects until audioStreamEnd; interim text about every second. */
    private fun live(input: InputStream, out: OutputStream, key: String) {
        val accept = Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()),
        )
        out.write(
            ("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: $accept\r\n\r\n").toByteArray(),
        )
        out.flush()
        val pcm = ByteArrayOutputStream()
        var transcribedAt = 0
        val interimBusy = AtomicBoolean(false)
        while (true) {
            val (opcode, payload) = readFrame(input) ?: return
            when (opcode) {
                8 -> return sendFrame(out, 8, payload)
                9 -> { sendFrame(out, 10, payload); continue }
                1 -> {}
                else -> continue
            }
            val message = runCatching { Json.parseToJsonElement(String(payload)).jsonObject }.getOrNull() ?: continue
            // Any setup message is acknowledged without looking at its model or config, and
            // realtimeInput is handled even when no setup came first; the live service expects
            // setup as the first message.
            if (message.containsKey("setup")) sendFrame(out, 1, """{"setupComplete":{}}""".toByteArray())
            val realtime = message["realtimeInput"] as? JsonObject ?: continue
            realtime["audio"]?.jsonObject?.get("data")?.jsonPrimitive?.content?.let { data ->
                synchronized(pcm) { pcm.write(Base64.getDecoder().decode(data)) }
                val size = synchronized(pcm) { pcm.size() }
                // Interim text of everything so far, once per second of new audio, off this thread.
                if (size - transcribedAt >= 32_000 && interimBusy.compareAndSet(false, true)) {
                    transcribedAt = size
                    val audio = synchronized(pcm) { pcm.toByteArray() }
                    thread(isDaemon = true) {
                        val text = transcribe(audio)
                        if (text.isNotEmpty()) {
                            runCatching {
                                sendFrame(out, 1, """{"serverContent":{"interimInputTranscription":{"text":${JsonPrimitive(text)}}}}""".toByteArray())
                            }
                        }
                        interimBusy.set(false)
                    }
                }
            }
            if (realtime["audioStreamEnd"] != null) {
                val text = transcribe(synchronized(pcm) { pcm.toByteArray() })
                sendFrame(out, 1, """{"serverContent":{"inputTranscription":{"text":${JsonPrimitive(text)}}}}""".toByteArray())
                sendFrame(out, 1, """{"serverContent":{"turnComplete":true}}""".toByteArray())
            }
        }
    }

    private fun error(code: Int, message: String) = """{"error":{"code":$code,"message":${JsonPrimitive(message)}}}"""

    private fun respond(out: OutputStream, code: Int, json: String) {
        val bytes = json.toByteArray()
        out.write(
            ("HTTP/1.1 $code ${if (code < 300) "OK" else "Error"}\r\nContent-Type: application/json\r\n" +
                "Content-Length: ${bytes.size}\r\nConnection: close\r\n\r\n").toByteArray(),
        )
        out.write(bytes)
        out.flush()
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0) return null
            if (c == '\n'.code) return line.toString().trimEnd('\r')
            line.append(c.toChar())
        }
    }

    private fun readFully(input: InputStream, buffer: ByteArray) {
        var read = 0
        while (read < buffer.size) {
            val n = input.read(buffer, read, buffer.size - read)
            if (n < 0) throw java.io.EOFException()
            read += n
        }
    }

    /** A client frame (always masked); continuation frames are not used by OkHttp for these sizes. */
    private fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
        val b0 = input.read()
        val b1 = input.read()
        if (b0 < 0 || b1 < 0) return null
        var length = (b1 and 0x7f).toLong()
        if (length == 126L) length = ((input.read() shl 8) or input.read()).toLong()
        else if (length == 127L) length = (0 until 8).fold(0L) { acc, _ -> (acc shl 8) or input.read().toLong() }
        val mask = if (b1 and 0x80 != 0) ByteArray(4).also { readFully(input, it) } else null
        val payload = ByteArray(length.toInt()).also { readFully(input, it) }
        if (mask != null) for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
        return Pair(b0 and 0x0f, payload)
    }

    @Synchronized
    private fun sendFrame(out: OutputStream, opcode: Int, payload: ByteArray) {
        val header = ByteArrayOutputStream()
        header.write(0x80 or opcode)
        when {
            payload.size < 126 -> header.write(payload.size)
            payload.size < 65536 -> { header.write(126); header.write(payload.size shr 8); header.write(payload.size and 0xff) }
            else -> { header.write(127); for (i in 7 downTo 0) header.write(((payload.size.toLong() shr (8 * i)) and 0xff).toInt()) }
        }
        // The interim thread and the reader both send: one frame at a time.
        synchronized(out) {
            out.write(header.toByteArray())
            out.write(payload)
            out.flush()
        }
    }

    companion object {
        /** Transcribes 16 kHz mono 16-bit PCM with pocketsphinx_continuous. */
        fun transcribe(pcm: ByteArray): String {
            if (pcm.isEmpty()) return ""
            val file = File.createTempFile("gemini-stand-in", ".raw")
            try {
                file.writeBytes(pcm)
                val process = ProcessBuilder(
                    "pocketsphinx_continuous", "-infile", file.path, "-samprate", "16000", "-logfn", "/dev/null",
                ).redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val text = process.inputStream.bufferedReader().readText()
                process.waitFor()
                return text.lines().map { it.trim() }.filter { it.isNotEmpty() }.joinToString(" ")
            } finally {
                file.delete()
            }
        }
    }
}
