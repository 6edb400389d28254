package app.speech

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.SystemClock
import app.correction.AuthFailure
import app.correction.EngineType
import app.correction.MetricsStatus
import app.correction.QuotaFailure
import app.correction.ServiceException
import app.correction.UnknownException
import app.fluent.store.AppSettings
import app.input.InputSource
import app.insert.InsertFailure
import app.insert.InsertResult
import app.insert.InsertSuccess
import com.pelvora.fluent.VoiceApp
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.log10
import kotlin.math.sqrt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The dictation engine as the bubble and the offline recognizers name it. */
typealias DictationEngine = OfflineSpeechEngine

/**
 * One dictation at a time: records 16 kHz mono 16-bit PCM from the microphone, streams it to the
 * live session (online) or keeps it for an offline engine, and at stop turns it into text, formats
 * it for the target app and hands it to [onCommit]. Every step is published on [state].
 */
class OfflineSpeechEngine(
    val appContext: Context,
    val scope: CoroutineScope,
    @Suppress("unused") private val data: Any?,
) : InputSource {
    /** Set from start until stop or cancel. */
    val recording = AtomicBoolean(false)
    val running: AtomicBoolean get() = recording

    val mutableState = MutableStateFlow<TranscribeEvent>(IdleState.INSTANCE)
    val uiState: MutableStateFlow<TranscribeEvent> get() = mutableState
    val state: StateFlow<TranscribeEvent> = mutableState.asStateFlow()

    /** Inserts the finished text where the user dictated. */
    var onCommit: ((String) -> InsertResult)? = null

    var settings = AppSettings()
        private set
    var targetApp: String? = null
        private set

    /** Recorded time of the last turn, pauses left out. */
    var recordedDurationMs = 0L
    val startOffsetMs: Long get() = recordedDurationMs

    /** Whether the last text came from a fallback route rather than the live session. */
    var interimResults = false
    /** Whether the last text came from an offline engine. */
    val appendMode: Boolean get() = offlineType != null
    /** The route or engine of the last text, e.g. "live" or "batch". */
    var engineLabel = ""
    val errorLabel: String get() = engineLabel

    private val paused = AtomicBoolean(false)
    private var startedAt = 0L
    private var pausedAt = 0L
    private var pausedTotal = 0L
    private var apiKey = ""
    private var offlineType: EngineType? = null
    private val pcm = PcmBuffer()
    private var captureJob: Job? = null
    private var finishJob: Job? = null
    private var connectJob: Job? = null
    private var live: LiveSession? = null
    @Volatile private var liveFailure: ServiceException? = null
    @Volatile private var liveConnected = false
    private var liveSent = 0
    /** The running phone recognizer or Whisper session of an offline turn. */
    internal var phoneRecognizer: OfflineRecognizer? = null
    internal var transcriber: Transcriber? = null

    /**
     * Starts a turn for [targetApp] with [settings]; false (with a failure published) when there
     * is no API key for the online route, the microphone cannot be opened or the offline engine is
     * unavailable.
     */
    fun start(settings: AppSettings, targetApp: String?): Boolean {
        if (recording.get()) return false
        this.settings = settings
        this.targetApp = targetApp
        offlineType = if (settings.offlineMode) settings.engine else null
        interimResults = false
        engineLabel = ""
        val type = offlineType
        if (type == EngineType.PHONE) {
            // The phone recognizer records by itself.
            return startPhone().also { if (it) begin() }
        }
        if (type == null) {
            val key = (appContext.applicationContext as VoiceApp).keyStore().apiKey()
            if (key.isNullOrBlank()) {
                publish(DictationFailed(AuthFailure))
                return false
            }
            apiKey = key
        }
        if (type != null && !startOffline(type)) return false
        val recorder = openRecorder()
        if (recorder == null) {
            cancelOffline()
            publish(DictationFailed(UnknownException("The microphone is not available")))
            return false
        }
        synchronized(pcm) { pcm.reset() }
        begin()
        if (type == null) connectLive()
        captureJob = scope.launch(Dispatchers.IO) { capture(recorder) }
        return true
    }

    private fun begin() {
        paused.set(false)
        startedAt = System.currentTimeMillis()
        pausedTotal = 0L
        recording.set(true)
        publish(Listening(0f, "", 0L, SystemClock.uptimeMillis()))
    }

    private fun connectLive() {
        val session = LiveSession(apiKey, settings.mode, languageCodes(), settings.vocabulary, TranscriptUpdateLambda(this, 0))
        live = session
        liveFailure = null
        liveConnected = false
        liveSent = 0
        connectJob = scope.launch(Dispatchers.IO) {
            val failure = session.connect()
            liveFailure = failure
            liveConnected = failure == null
        }
    }

    @SuppressLint("MissingPermission")
    private fun openRecorder(): AudioRecord? = runCatching {
        val min = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_RECOGNITION,
            16_000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            maxOf(min, 6_400),
        )
        if (recorder.state != AudioRecord.STATE_INITIALIZED) {
            recorder.release()
            null
        } else {
            recorder
        }
    }.getOrNull()

    /** Reads 100 ms chunks until the turn ends; paused chunks are dropped. */
    private fun capture(recorder: AudioRecord) {
        val chunk = ByteArray(3_200)
        try {
            recorder.startRecording()
            while (recording.get()) {
                val n = recorder.read(chunk, 0, chunk.size)
                if (n < 0) break
                if (n == 0 || paused.get()) continue
                synchronized(pcm) { pcm.write(chunk, 0, n) }
                feedOffline(chunk, n)
                val level = levelOf(chunk, n)
                val now = SystemClock.uptimeMillis()
                val elapsed = elapsedMs()
                mutableState.update { if (it is Listening) it.copy(level = level, elapsedMs = elapsed, levelAtMs = now) else it }
                flushLive()
            }
        } finally {
            runCatching { recorder.stop() }
            recorder.release()
        }
    }

    /** Sends the audio the live session has not had yet, once it is ready. */
    private fun flushLive() {
        val session = live ?: return
        if (!liveConnected) return
        synchronized(session) {
            val bytes = synchronized(pcm) { pcm.from(liveSent) }
            if (liveSent == 0) session.sendActivityStart()
            sendChunks(session, bytes)
            liveSent += bytes.size
        }
    }

    /** Sends [bytes] to [session] in 100 ms chunks. */
    private fun sendChunks(session: LiveSession, bytes: ByteArray) {
        var offset = 0
        while (offset < bytes.size) {
            val end = minOf(offset + 3_200, bytes.size)
            session.sendAudio(bytes.copyOfRange(offset, end))
            offset = end
        }
    }

    /** Level 0..1 from the chunk's RMS: -50 dBFS and below is 0, full scale is 1. */
    private fun levelOf(bytes: ByteArray, n: Int): Float {
        var sum = 0.0
        val samples = n / 2
        for (i in 0 until samples) {
            val s = ((bytes[2 * i + 1].toInt() shl 8) or (bytes[2 * i].toInt() and 0xff)).toShort().toDouble()
            sum += s * s
        }
        if (samples == 0 || sum == 0.0) return 0f
        val db = 20 * log10(sqrt(sum / samples) / 32768.0)
        return ((db + 50) / 50).toFloat().coerceIn(0f, 1f)
    }

    fun elapsedMs(): Long {
        if (startedAt == 0L) return 0L
        val now = System.currentTimeMillis()
        val pausing = if (paused.get()) now - pausedAt else 0L
        return now - startedAt - pausedTotal - pausing
    }

    fun activeDurationMs(): Long = if (recording.get()) elapsedMs() else recordedDurationMs

    fun pause() {
        if (!recording.get() || !paused.compareAndSet(false, true)) return
        pausedAt = System.currentTimeMillis()
        publish(PausedState(elapsedMs()))
        if (offlineType == EngineType.PHONE) pausePhone()
    }

    fun resume() {
        if (!paused.compareAndSet(true, false)) return
        pausedTotal += System.currentTimeMillis() - pausedAt
        publish(Listening(0f, "", elapsedMs(), SystemClock.uptimeMillis()))
        if (offlineType == EngineType.PHONE) resumePhone()
    }

    fun togglePause() = if (paused.get()) resume() else pause()

    /** Ends the turn: the recorded audio becomes text, which is formatted and delivered. */
    fun stop() {
        // A paused turn ends as it stands: the pause is left out of the time and nothing listens
        // again.
        if (paused.compareAndSet(true, false)) pausedTotal += System.currentTimeMillis() - pausedAt
        recordedDurationMs = elapsedMs()
        if (!recording.compareAndSet(true, false)) return
        val type = offlineType
        if (type == EngineType.PHONE) {
            stopPhone()
            return
        }
        finishJob = scope.launch {
            captureJob?.join()
            if (type != null) {
                val text = recognizeOffline()
                if (text.isNullOrBlank()) {
                    if (state.value !is DictationFailed) publish(DictationFailed(MetricsStatus.EMPTY))
                }
                else formatAndDeliver(text, recordedDurationMs, type)
                return@launch
            }
            val audio = synchronized(pcm) { pcm.toByteArray() }
            val languages = languageCodes()
            val result = StatusRunner.execute(
                this@OfflineSpeechEngine,
                WavEncodeTask(0, this@OfflineSpeechEngine, apiKey, languages, audio),
                WavEncodeTask(1, this@OfflineSpeechEngine, apiKey, languages, audio),
                4_000L,
                40_000L,
            )
            live = null
            when (result) {
                is RoutedText -> {
                    interimResults = result.route != "live"
                    engineLabel = result.route
                    if (result.text.isBlank()) publish(DictationFailed(MetricsStatus.EMPTY))
                    else formatAndDeliver(result.text, recordedDurationMs, null)
                }
                is FailedResult -> publish(DictationFailed(result.error))
            }
        }
    }

    /** Drops the turn: nothing is transcribed or delivered. */
    fun cancel() {
        recording.set(false)
        paused.set(false)
        finishJob?.cancel()
        connectJob?.cancel()
        live?.close()
        live = null
        if (offlineType == EngineType.PHONE) cancelPhone() else cancelOffline()
        publish(IdleState.INSTANCE)
    }

    /**
     * The live session first (its head start is [graceMillis]); then the batch request [second],
     * the recording streamed again [first] (only when the live session failed for a reason other
     * than the key or quota) and a late live answer race.
     */
    override suspend fun process(graceMillis: Long, first: WavEncodeTask, second: WavEncodeTask): SessionResult = coroutineScope {
        connectJob?.join()
        val session = live
        val failure = liveFailure
        val primary: (suspend () -> String?)? = if (session != null && liveConnected) {
            {
                withContext(Dispatchers.IO) { flushLive() }
                StatePoller(session, 0).poll() as String?
            }
        } else {
            session?.close()
            null
        }
        val retry: (suspend () -> Pair<String?, String>)? =
            if (failure != null && failure !is AuthFailure && failure !is QuotaFailure) {
                {
                    @Suppress("UNCHECKED_CAST")
                    RetryContinuation(0) { first.encode() }.run() as Pair<String?, String>
                }
            } else {
                null
            }
        with(StatusResolver(graceMillis, primary, retry) { second.encode() as BatchOutcome }) { resolve() }
    }

    /** The recording streamed through a new live session; null when it fails. */
    suspend fun recognize(key: String, languages: List<String>, audio: ByteArray): String? {
        val session = LiveSession(key, settings.mode, languages, settings.vocabulary, null)
        if (session.connect() != null) {
            session.close()
            return null
        }
        session.sendActivityStart()
        sendChunks(session, audio)
        return session.stop()
    }

    fun publish(event: TranscribeEvent) {
        mutableState.value = event
    }

    /**
     * Formats [raw] for the target app and the writing style, then inserts it; when the field
     * refuses it the text goes to the clipboard and [NeedsPaste] tells the user to paste it.
     */
    suspend fun formatAndDeliver(raw: String, durationMs: Long, engine: EngineType?) {
        recordedDurationMs = durationMs
        if (engine != null) engineLabel = engine.name.lowercase()
        val text = SmartTranscriptFormatter.formatSmartTranscript(settings, targetApp, raw.trim())
        val result = withContext(Dispatchers.Main) { onCommit?.invoke(text) } ?: InsertFailure("no text box is open")
        if (result is InsertSuccess) {
            publish(Success(result.text, null))
        } else {
            withContext(Dispatchers.Main) {
                val clipboard = appContext.getSystemService(ClipboardManager::class.java)
                clipboard?.setPrimaryClip(ClipData.newPlainText("Dictation", text))
            }
            publish(NeedsPaste(text, (result as InsertFailure).reason))
        }
    }

    /** The spoken languages the settings name; none for automatic detection. */
    private fun languageCodes(): List<String> =
        settings.language.takeUnless { it.isBlank() || it == "auto" }?.let { listOf(it) } ?: emptyList()
}

/** The turn's recording; [from] copies what follows [start] without copying the whole of it. */
private class PcmBuffer : ByteArrayOutputStream() {
    fun from(start: Int): ByteArray = buf.copyOfRange(start, count)
}
