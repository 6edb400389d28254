/*
 * Keeps dictation running under a microphone-type foreground state with an ongoing, silent
 * notification. Each start command takes the start time from the intent, builds the notification
 * around it and calls startForeground, and the service stops itself if that throws. The Stop and
 * Cancel buttons send broadcasts that only this app's package can receive.
 */
package com.pelvora.fluent.keyboard

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import app.getfluentvoice.keyboard.R

/**
 * Foreground service that holds a microphone-type foreground state while the
 * keyboard is dictating, with Stop and Cancel actions on its notification.
 */
class KeyboardRecordingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing intent, a missing extra, or a value of 0 or less falls back to now. For
        // example, started_at = 0 gives the current time, so the chronometer counts from this call
        // instead of from the epoch.
        val whenMillis = intent?.getLongExtra("started_at", 0L)
            ?.takeIf { it > 0L }
            ?: System.currentTimeMillis()

        // Any exception from building the notification or from startForeground goes to onFailure.
        runCatching {
            val notification = buildNotification(whenMillis)
            ServiceCompat.startForeground(
                this,
                1003,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            )
        }.onFailure {
            // Couldn't enter the foreground state; stop instead of crashing.
            stopSelf()
        }
        // The system won't recreate the service after killing it unless it gets a new start
        // command.
        return START_NOT_STICKY
    }

    fun buildNotification(whenMillis: Long): Notification {
        val builder = NotificationCompat.Builder(this, "dictation_service")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Fluent is recording")
            .setContentText("Closed the keyboard? Open it in any text box, or tap Stop here.")
            .setWhen(whenMillis)
            .setShowWhen(true)
            .setUsesChronometer(true)
            .setOngoing(true)
            .setSilent(true)
            .setOnlyAlertOnce(true)
            .setLocalOnly(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        // Request codes 31 and 32 keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT
        // refreshes an existing one instead of keeping stale extras.
        val stopIntent = PendingIntent.getBroadcast(
            this,
            31,
            Intent("com.example.fluent.keyboard.STOP_DICTATION").setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        builder.addAction(0, "Stop", stopIntent)
        val cancelIntent = PendingIntent.getBroadcast(
            this,
            32,
            Intent("com.example.fluent.keyboard.CANCEL_DICTATION").setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        builder.addAction(0, "Cancel", cancelIntent)
        return builder.build()
    }
}
