package com.mivira.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.mivira.app.chat.ChatRepository
import com.mivira.app.data.MiviRaRepository
import com.mivira.app.utils.AppLog

/**
 * Periodic check for chat messages (scheduled by MainActivity as "chat_notifications").
 * Syncs each of the user's chat classes through ChatRepository and posts one notification per
 * class that got messages from others since the last sync; a tap opens the messenger tab.
 * A class never synced before is only synced, so its old history is not announced.
 */
class NotificationWorker(
    ctx: Context,
    params: WorkerParameters
) : CoroutineWorker(ctx, params) {

    override suspend fun doWork(): Result {
        val tokenManager = TokenManager(applicationContext)
        val token = tokenManager.getValidToken() ?: return Result.success()
        val chat = ChatRepository(applicationContext)
        return try {
            val courses = MiviRaRepository(applicationContext)
                .fetchActiveChatGroups(token, tokenManager.getUserRole()) ?: return Result.retry()
            for (course in courses) {
                val before = chat.dao.getLastSentId(course.classId) ?: 0L
                if (!chat.refreshMessages(course.classId) || before == 0L) continue
                val fresh = chat.dao.getMessages(course.classId)
                    .filter { it.id > before && !it.isMine && !it.seen }
                val last = fresh.lastOrNull() ?: continue
                notify(course.classId, course.title ?: "کلاس ${course.classId}", fresh.size, "${last.senderName}: ${last.text}")
            }
            Result.success()
        } catch (auth: AuthExpiredException) {
            // The server ended the session; there is nothing to check until the next login.
            Result.success()
        } catch (e: Exception) {
            AppLog.e("NotificationWorker", "chat check failed", e)
            Result.retry()
        }
    }

    private fun notify(classId: Long, title: String, count: Int, last: String) {
        val ctx = applicationContext
        val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.chat_notification}")
        val manager = NotificationManagerCompat.from(ctx)
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName("پیام‌های کلاس")
                .setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                .build()
        )
        // MainActivity reads "open_tab"; 2 is the messenger tab.
        val open = Intent(ctx, MainActivity::class.java)
            .putExtra("open_tab", 2)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val tap = PendingIntent.getActivity(
            ctx, classId.toInt(), open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(if (count == 1) last else "$count پیام جدید")
            .setSound(sound)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()
        // Without POST_NOTIFICATIONS (API 33+, asked in onboarding) the system drops it.
        manager.notify(classId.toInt(), notification)
    }

    companion object {
        private const val CHANNEL_ID = "chat_messages"
    }
}
