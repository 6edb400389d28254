package com.pelvora.fluent

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.work.Configuration
import app.auth.SessionManager
import app.correction.Change
import app.fluent.store.DataRepository
import app.fluent.store.SecureKeyStore
import app.fluent.store.SettingsRepository
import app.fluent.store.TranscriptStore
import app.speech.ModelManager
import com.pelvora.fluent.update.UpdateCheckWorker
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The application class that the manifest names and the code casts to. */
class VoiceApp : Application(), Configuration.Provider {
    // One object per concern, made on first use; the other names return the same object.
    private val settingsRepository by lazy { SettingsRepository(this) }
    private val secureKeyStore by lazy { SecureKeyStore(this) }
    private val transcripts by lazy { TranscriptStore(File(filesDir, "transcripts.json"), settingsRepository) }
    private val data by lazy { DataRepository(this, settingsRepository) }
    private val models by lazy { ModelManager(this) }

    fun settingsRepository(): SettingsRepository = settingsRepository
    fun settingsStore(): SettingsRepository = settingsRepository
    val repository: SettingsRepository get() = settingsRepository

    fun keyStore(): SecureKeyStore = secureKeyStore
    val keyStore: SecureKeyStore get() = secureKeyStore

    fun transcriptRepository(): TranscriptStore = transcripts
    val transcriptStore: TranscriptStore get() = transcripts

    fun dataRepository(): DataRepository = data
    fun usageStats(): DataRepository = data

    fun modelManager(): ModelManager = models

    /** Learns the words the user corrected in [change]; [words] are the terms they already use. */
    suspend fun learnCorrection(change: Change, context: Context, words: List<String>) {
        val entries = withContext(Dispatchers.Default) { change.learnings(words) }
        settingsRepository.applyEntries(entries, System.currentTimeMillis())
    }

    // WorkManager starts on first use with its default configuration.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // KeyboardRecordingService posts to dictation_service, UpdateChecker to dictation_alerts.
        manager.createNotificationChannel(
            NotificationChannel("dictation_service", "Dictation", NotificationManager.IMPORTANCE_LOW)
        )
        manager.createNotificationChannel(
            NotificationChannel("dictation_alerts", "Alerts", NotificationManager.IMPORTANCE_DEFAULT)
        )
        SessionManager.initialize(this)
        UpdateCheckWorker.schedule(this)
    }
}
