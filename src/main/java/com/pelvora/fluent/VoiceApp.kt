package com.pelvora.fluent

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** The application class that the manifest names and the code casts to. */
class VoiceApp : Application() {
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
    }
}
