/*
 * Resends pending chat messages in the background once the network is connected. enqueue schedules
 * one job under a fixed unique name, and doWork asks ChatRepository to retry the pending messages.
 */
package com.mivira.app.chat

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class SendPendingMessagesWorker(
    ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val repo = ChatRepository(applicationContext)
        return try {
            repo.retryPending()
            Result.success()
        } catch (e: Exception) {
            // Any exception here, not only network errors, is retried, and WorkManager spaces the
            // retries with exponential backoff starting at 30 seconds.
            Result.retry()
        }
    }

    companion object {
        fun enqueue(context: Context) {
            val req = OneTimeWorkRequest.Builder(SendPendingMessagesWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With APPEND_OR_REPLACE, a new request runs after any unfinished one with this name,
            // or replaces that chain if it failed or was cancelled.
            WorkManager.getInstance(context)
                .enqueueUniqueWork(
                    "send_pending_chat",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    req
                )
        }
    }
}
