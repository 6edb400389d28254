/*
 * Turns the package installer's status broadcast into the shared update state. Each delivery first
 * reads the release from the current Installing state. It then does one of three things: launches
 * the system confirmation screen, marks the app up to date, or logs the status and records a
 * failure that keeps that release.
 */
package com.pelvora.fluent.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import androidx.core.content.IntentCompat
import app.update.UpdateChecker
import app.update.UpdateState

/** Receives the package installer's answer for the session that UpdateManager.install committed. */
class UpdateStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // This is read before any branch overwrites the state. It is null when the state is not
        // Installing, and Failed then carries null.
        val release = (UpdateChecker.state.value as? UpdateState.Installing)?.release
        // A missing status extra defaults to STATUS_FAILURE, so it ends in the failure branch. The
        // pending-user-action case leaves the state as it is.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // Android asks the user to confirm: its confirmation screen comes in EXTRA_INTENT.
            PackageInstaller.STATUS_PENDING_USER_ACTION ->
                IntentCompat.getParcelableExtra(intent, Intent.EXTRA_INTENT, Intent::class.java)?.let {
                    // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                    // activity.
                    context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            PackageInstaller.STATUS_SUCCESS -> UpdateChecker.state.value = UpdateState.UpToDate
            else -> {
                Log.w("FluentUpdate", "install ended with $status: " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
                UpdateChecker.state.value = UpdateState.Failed("Android didn't install the update. Try again.", release)
            }
        }
    }

    companion object {
        const val ACTION = "app.getfluentvoice.UPDATE_STATUS"
    }
}
