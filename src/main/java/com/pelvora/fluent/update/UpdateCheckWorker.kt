/*
 * Runs the update check in the background through WorkManager. schedule enqueues a daily periodic
 * request that waits for a network connection, and each run hands off to
 * UpdateChecker.checkForUpdateOnce.
 */
package com.pelvora.fluent.update

import android.content.Context

import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

import app.update.UpdateChecker

class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * A false result asks WorkManager to retry this run with backoff instead of waiting a full
     * day.
     */
    override suspend fun doWork(): Result =
        if (UpdateChecker.checkForUpdateOnce(applicationContext)) Result.success() else Result.retry()

    companion object {
        /** The background check: once a day while the device is online; a scheduled check stays as it is. */
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<UpdateCheckWorker>(1, TimeUnit.DAYS)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already queued "update_check" request untouched, so repeated schedule
            // calls don't reset its timer.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("update_check", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
