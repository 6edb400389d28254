package com.pelvora.fluent.overlay

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.PixelFormat
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import app.auth.SessionManager
import app.bubble.BubbleTouchListener
import app.bubble.BubbleView
import app.bubble.RecordingState
import app.bubble.RecordingView
import app.bubble.applySettingsUpdate
import app.bubble.applyTranscribeEvent
import app.bubble.disconnectBubble
import app.bubble.saveTranscript
import app.bubble.snoozeBubble
import app.correction.Palette
import app.correction.ThemeResolver
import app.focus.FocusedFieldInfo
import app.fluent.store.AppSettings
import app.getfluentvoice.keyboard.R
import app.insert.InsertFailure
import app.speech.DictationFailed
import app.speech.IdleState
import app.speech.Listening
import app.speech.NeedsPaste
import app.speech.OfflineSpeechEngine
import app.speech.PausedState
import app.speech.Success
import app.speech.TranscribeEvent
import com.pelvora.fluent.VoiceApp
import com.pelvora.fluent.accessibility.VoiceAccessibilityService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import ui.SystemTheme

/**
 * The floating dictation bubble: an overlay window over other apps, shown while one of their text
 * fields has focus (as [VoiceAccessibilityService] reports it) unless that app is excluded or the
 * bubble is snoozed. A tap toggles dictation, a hold is push-to-talk; while dictating, a
 * [RecordingView] capsule floats beside the bubble. The engine's text goes into the field at the
 * cursor, or onto the clipboard, and each result is saved to history.
 */
class BubbleService : Service() {

    val handler = Handler(Looper.getMainLooper())
    lateinit var windowManager: WindowManager
    lateinit var engine: OfflineSpeechEngine
    /** True while a hold on the bubble is dictating; the release finishes it. */
    var pushToTalk = false
    var settings = AppSettings()
    var field: FocusedFieldInfo? = null
    /** The recording capsule while a session is on screen. */
    var capsule: RecordingView? = null
    /** Label of the app the current session dictates into, saved with its history entry. */
    var lastAppLabel = ""

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var bubble: BubbleView? = null
    private var bubbleParams: WindowManager.LayoutParams? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running = true
        windowManager = getSystemService(WindowManager::class.java)!!
        val app = application as VoiceApp
        engine = OfflineSpeechEngine(applicationContext, scope, app.dataRepository())
        // The text goes into the focused field through the accessibility service, when it is on.
        engine.onCommit = { text ->
            VoiceAccessibilityService.instance?.insertAtCursor(text) ?: InsertFailure("accessibility access is off")
        }
        engine.state.onEach(::applyTranscribeEvent).launchIn(scope)
        combine(app.repository.settings, VoiceAccessibilityService.focusedField) { s, f -> s to f }
            .onEach(::applySettingsUpdate)
            .launchIn(scope)
        // A failure to enter the foreground state leaves the bubble running in the background.
        runCatching {
            ServiceCompat.startForeground(this, 1004, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SNOOZE -> scope.launch { snoozeBubble() }
            ACTION_DISCONNECT -> scope.launch { disconnectBubble() }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        handler.removeCallbacksAndMessages(null)
        detachAll()
        scope.cancel()
        super.onDestroy()
    }

    /** The ongoing notification, with Snooze and Disconnect. */
    private fun buildNotification(): Notification {
        val builder = NotificationCompat.Builder(this, "dictation_service")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Fluent bubble is on")
            .setContentText("Tap the bubble in any text box to dictate.")
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
        builder.addAction(0, "Snooze ${settings.bubbleSnoozeMinutes} min", actionIntent(ACTION_SNOOZE, 41))
        builder.addAction(0, "Disconnect", actionIntent(ACTION_DISCONNECT, 42))
        return builder.build()
    }

    private fun actionIntent(action: String, requestCode: Int): PendingIntent = PendingIntent.getService(
        this,
        requestCode,
        Intent(this, BubbleService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /** 0 = tap, 1 = hold; silent when haptics are off. */
    fun haptic(kind: Int) {
        if (!settings.hapticsEnabled) return
        bubble?.performHapticFeedback(if (kind == 0) HapticFeedbackConstants.VIRTUAL_KEY else HapticFeedbackConstants.LONG_PRESS)
    }

    /** Starts a session, or finishes the running one. */
    fun beginDictation() {
        if (engine.running.get()) {
            finishDictation()
            return
        }
        // Refused as the keyboard refuses it: signed out or the terms not accepted.
        SessionManager.load(this)
        if (settings.termsVersion != "2026-09-24" || !SessionManager.signedIn.value) {
            Toast.makeText(this, "Open Fluent and sign in first", Toast.LENGTH_LONG).show()
            return
        }
        lastAppLabel = field?.appLabel.orEmpty()
        showCapsule()
        if (!engine.start(settings, field?.packageName)) {
            // A failed start leaves a state event to show, if any; an idle engine drops the capsule.
            if (engine.state.value is IdleState) endSession()
        }
    }

    fun finishDictation() {
        if (!engine.running.get()) return
        engine.stop()
        capsule?.setState(RecordingState.PROCESSING, "")
    }

    /** After a hold is released, the bubble returns to rest and to the visibility rules. */
    fun releasePushToTalkBubble() {
        bubble?.isPressed = false
        syncBubbleVisibility()
    }

    fun screenSize(): Pair<Int, Int> {
        val bounds = windowManager.currentWindowMetrics.bounds
        return bounds.width() to bounds.height()
    }

    /** Moves a dropped bubble to the nearer side edge, keeping its height. */
    fun snapToEdge(v: View, params: WindowManager.LayoutParams) {
        val (sw, _) = screenSize()
        params.x = if (params.x + params.width / 2 < sw / 2) 0 else sw - params.width
        runCatching { windowManager.updateViewLayout(v, params) }
        placeCapsule()
    }

    fun overlayPalette(settings: AppSettings): Palette {
        return ThemeResolver.resolveThemeSetting(settings.themeId, settings.overlayTheme, SystemTheme.isDark(this))
    }

    /**
     * Shows the bubble while a field in another app has focus, the app is not excluded and the
     * bubble is not snoozed; a running session keeps it.
     */
    fun syncBubbleVisibility() {
        val target = field
        val snoozed = settings.isActive()
        val wanted = settings.bubbleEnabled && !snoozed && target != null &&
            target.packageName != packageName && target.packageName !in settings.excludedApps
        if (wanted || engine.running.get() || pushToTalk) attachBubble() else removeBubble()
        if (snoozed) {
            // Looked at again when the snooze runs out.
            handler.removeCallbacks(syncRunnable)
            handler.postDelayed(syncRunnable, settings.bubbleSnoozeUntilMs - System.currentTimeMillis())
        }
    }

    private val syncRunnable = Runnable { syncBubbleVisibility() }

    private fun attachBubble() {
        bubble?.let {
            it.palette = overlayPalette(settings)
            return
        }
        val size = (settings.bubbleSize * resources.displayMetrics.density).roundToInt()
        val params = overlayParams(size, size)
        val (sw, sh) = screenSize()
        params.x = sw - size
        params.y = sh / 3
        val view = BubbleView(this)
        view.palette = overlayPalette(settings)
        view.setOnTouchListener(BubbleTouchListener(this, params))
        windowManager.addView(view, params)
        bubble = view
        bubbleParams = params
    }

    private fun removeBubble() {
        val view = bubble ?: return
        runCatching { windowManager.removeView(view) }
        bubble = null
        bubbleParams = null
    }

    private fun overlayParams(width: Int, height: Int) = WindowManager.LayoutParams(
        width,
        height,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun showCapsule() {
        if (capsule != null) return
        val height = (44 * resources.displayMetrics.density).roundToInt()
        val (width, capsuleHeight) = RecordingView.sizeFor(this, height)
        val view = RecordingView(this, engine::togglePause, ::finishDictation)
        view.palette = overlayPalette(settings)
        view.setState(RecordingState.RECORDING, "")
        view.elapsed = 0L
        windowManager.addView(view, overlayParams(width, capsuleHeight))
        capsule = view
        placeCapsule()
    }

    /** The capsule sits centred above the bubble, or below it near the top of the screen. */
    private fun placeCapsule() {
        val view = capsule ?: return
        val params = view.layoutParams as? WindowManager.LayoutParams ?: return
        val anchor = bubbleParams
        val (sw, sh) = screenSize()
        if (anchor == null) {
            params.x = (sw - params.width) / 2
            params.y = sh / 3
        } else {
            val gap = (8 * resources.displayMetrics.density).roundToInt()
            params.x = (anchor.x + anchor.width / 2 - params.width / 2).coerceIn(0, (sw - params.width).coerceAtLeast(0))
            params.y = if (anchor.y - params.height - gap >= 0) anchor.y - params.height - gap else anchor.y + anchor.height + gap
        }
        runCatching { windowManager.updateViewLayout(view, params) }
    }

    /** Shows each engine event on the capsule; results are delivered, saved, then the session ends. */
    fun onDictationState(event: TranscribeEvent) {
        val app = application as VoiceApp
        when (event) {
            is IdleState -> Unit
            is Listening -> {
                capsule?.setState(RecordingState.RECORDING, event.interim)
                capsule?.elapsed = event.elapsedMs
                capsule?.setLevel(event.level)
            }
            is PausedState -> {
                capsule?.setState(RecordingState.PAUSED, "")
                capsule?.elapsed = event.elapsedMs
            }
            is Success -> {
                event.notice?.let { Toast.makeText(this, it, Toast.LENGTH_SHORT).show() }
                finishSession(app, event, event.text, false)
            }
            is NeedsPaste -> {
                // The engine put the text on the clipboard: tell the user why and to paste it.
                Toast.makeText(this, "Copied to the clipboard, paste it (${event.reason})", Toast.LENGTH_LONG).show()
                finishSession(app, event, event.text, false)
            }
            is DictationFailed -> {
                val message = event.error.message
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                finishSession(app, event, message, true)
            }
        }
    }

    private fun finishSession(app: VoiceApp, result: TranscribeEvent, text: String, isError: Boolean) {
        val timestamp = System.currentTimeMillis()
        // The transcript store keeps nothing while history is off.
        scope.launch { saveTranscript(app, timestamp, text, isError) }
        // The capsule stays a moment on the result, then the engine goes idle and the session
        // ends, unless another session has begun by then.
        scope.launch {
            delay(SESSION_END_DELAY_MS)
            if (engine.mutableState.compareAndSet(result, IdleState.INSTANCE)) endSession()
        }
    }

    /** Drops the capsule and puts the bubble back under the visibility rules. */
    fun endSession() {
        pushToTalk = false
        capsule?.let { runCatching { windowManager.removeView(it) } }
        capsule = null
        syncBubbleVisibility()
    }

    /** Removes every overlay window; a running session is cancelled. */
    fun detachAll() {
        if (engine.running.get()) engine.cancel()
        capsule?.let { runCatching { windowManager.removeView(it) } }
        capsule = null
        removeBubble()
    }

    companion object {
        const val ACTION_SNOOZE = "com.pelvora.fluent.overlay.SNOOZE"
        const val ACTION_DISCONNECT = "com.pelvora.fluent.overlay.DISCONNECT"
        private const val SESSION_END_DELAY_MS = 600L

        /** True while the service exists. */
        @Volatile
        var running = false
    }
}
