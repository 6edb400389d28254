package com.pelvora.fluent.update

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import app.update.UpdateChecker

class UpdateCheckWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * A false result asks WorkManager to retry the work later under its backoff policy.
     */
    override suspend fun doWork(): Result =
        if (UpdateChecker.checkForUpdateOnce(applicationContext)) Result.success() else Result.retry()
}
