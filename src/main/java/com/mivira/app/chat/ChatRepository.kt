package com.mivira.app.chat

import android.content.Context
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import androidx.lifecycle.LiveData
import com.mivira.app.ApiClient
import com.mivira.app.TokenManager
import com.mivira.app.models.ChatMessage
import com.mivira.app.utils.AppLog
import com.mivira.app.utils.VideoThumbnailHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatRepository(private val context: Context) {

    private val db = AppDatabase.get(context)
    val dao = db.chatDao()
    private val tokenManager       = TokenManager(context)
    /**
     * SupervisorJob keeps one failed launched job from cancelling the others.
     */
    private val repositoryScope    = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // ─── Read ────────────────────────────────────────────────────────────────

    fun observeMessages(classId: Long): LiveData<List<ChatEntity>> =
        dao.observeMessages(classId)

    // ─── Sync ────────────────────────────────────────────────────────────────

    suspend fun refreshMessages(classId: Long): Boolean = withContext(Dispatchers.IO) {
        val token = tokenManager.getToken() ?: return@withContext false
        // With no sent message stored, 0 asks the server for the whole history.
        val lastSentId = dao.getLastSentId(classId) ?: 0L

        val response = ApiClient.fetchMessages(token, classId, lastSentId) ?: return@withContext false

        // Apply server-side deletions
        val allDeleted = response.allDeletedIds
        if (allDeleted.isNotEmpty()) {
            dao.deleteByIds(allDeleted)
        }

        val messages = response.messages
        // False means nothing changed locally.
        if (messages.isEmpty() && allDeleted.isEmpty()) return@withContext false
        // Deletions alone still count as a change.
        if (messages.isEmpty()) return@withContext true

        val entities = messages.map { it.toEntity(classId) }
        dao.insertAll(entities)
        // Remove optimistic pending placeholders for message types of our own
        // messages that now exist on the server. The unsent texts are read once; each one cleared
        // leaves the list.
        val unsentTexts = dao.getPending().filter { it.classId == classId && it.type == "text" }.toMutableList()
        for (e in entities) {
            // A text clears only the oldest unsent row with the same text. A media row clears every
            // unsent row of its type, as the server copy repeats neither its local path nor its label.
            if (e.isMine && e.type == "text") {
                unsentTexts.firstOrNull { it.text == e.text }
                    ?.let { dao.delete(it.id); unsentTexts.remove(it) }
            } else if (e.isMine) {
                dao.deletePendingOfType(classId, e.type)
            }
        }
        true
    }

    // ─── Send ────────────────────────────────────────────────────────────────

    suspend fun sendMessage(classId: Long, text: String, replyTo: Long? = null): Boolean = withContext(Dispatchers.IO) {
        val token = tokenManager.getToken() ?: return@withContext false

        // Optimistic local insert
        val tempId = -(System.currentTimeMillis() % 1_000_000_000L)
        val optimistic = ChatEntity(
            id        = tempId,
            classId   = classId,
            senderId  = 0L,
            senderName = tokenManager.getDisplayName(),
            roleKey   = "student",
            roleLabel = "",
            text      = text,
            time      = "",
            date      = "",
            isMine    = true,
            seen      = false,
            type      = "text",
            fileUrl   = null,
            replyTo   = replyTo,
            status    = "pending"
        )
        dao.insert(optimistic)

        // Send to server
        return@withContext try {
            val msg = ApiClient.sendMessage(token, classId, text, replyTo)
            if (msg != null) {
                val entity = msg.toEntity(classId)
                // Replaces the placeholder row with the server copy. If the server echoes blank
                // text, the typed text is kept.
                dao.swapTempWithSent(
                    tempId,
                    entity.copy(text = entity.text.ifBlank { text }, status = "sent", progress = 100)
                )
                true
            } else {
                dao.updateStatus(tempId, "failed")
                false
            }
        } catch (e: Exception) {
            dao.updateStatus(tempId, "failed")
            false
        }
    }

    /**
     * Estimates audio file duration in ms using MediaMetadataRetriever,
     * falling back to MediaPlayer, then to a size-based bitrate estimate.
     */
    private fun getFileDurationMs(file: File): Int {
        // 1. MediaMetadataRetriever
        try {
            val r = MediaMetadataRetriever()
            val ms = try {
                r.setDataSource(file.absolutePath)
                r.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
                )?.toIntOrNull()
            } finally {
                // Released before the result is checked, on every path, so the retriever is freed
                // when the file cannot be read too.
                try { r.release() } catch (_: Exception) {}
            }
            if (ms != null && ms > 0) return ms
        } catch (_: Exception) {}

        // 2. MediaPlayer fallback
        try {
            val mp = MediaPlayer()
            val ms = try {
                mp.setDataSource(file.absolutePath)
                mp.prepare()
                mp.duration
            } finally {
                mp.release()
            }
            if (ms > 0) return ms
        } catch (_: Exception) {}

        // 3. Size-based estimate (128kbps AAC ≈ 16KB/s)
        try {
            val bytes = file.length()
            if (bytes > 0) {
                // Example: 160,000 bytes * 8 / 128,000 * 1,000 = 10,000 ms. The 500..60,000 ms
                // bounds accept only files from 8,000 to 960,000 bytes.
                val estMs = (bytes.toDouble() * 8.0 / 128_000.0 * 1_000.0).toInt()
                if (estMs in 500..60_000) return estMs  // sanity bounds: 0.5s – 60s
            }
        } catch (_: Exception) {}

        // 0 means the duration is unknown. It is stored as-is on the placeholder.
        return 0
    }

    suspend fun sendMedia(
        classId:     Long,
        file:        File,
        mime:        String,
        customText:  String? = null,
        replyTo:     Long?   = null
    ): Boolean = withContext(Dispatchers.IO) {
        val token = tokenManager.getToken() ?: return@withContext false

        // A negative id keeps the placeholder apart from the positive ids that toEntity produces.
        // The modulo bounds it to 0..-999,999,999, e.g. 1,700,000,123,456 ms gives -123,456.
        val tempId  = -(System.currentTimeMillis() % 1_000_000_000L)
        // "video" is tested first. Any MIME type matching neither check is sent as an image.
        val msgType = when {
            mime.contains("video") -> "video"
            mime.contains("audio") -> "voice"
            else -> "image"
        }

        // Label shown in the optimistic bubble while upload is in progress
        val optimisticLabel = customText ?: "[$msgType]"

        // For voice messages compute duration locally so the bubble can show it
        // before the network call completes. A positive server-reported duration
        // replaces this value once the upload succeeds.
        val localDurationMs = if (msgType == "voice") getFileDurationMs(file) else 0

        dao.insert(
            ChatEntity(
                id         = tempId,
                classId    = classId,
                senderId   = 0L,
                senderName = tokenManager.getDisplayName(),
                roleKey    = "student",
                roleLabel  = "",
                text       = optimisticLabel,
                time       = "",
                date       = "",
                isMine     = true,
                seen       = false,
                type       = msgType,
                fileUrl    = file.absolutePath,
                replyTo    = replyTo,
                status     = "pending",
                durationMs = localDurationMs
            )
        )

        // Starting at -1 lets the first callback at 1% or more through the 2-point threshold.
        var lastReportedProgress = -1

        return@withContext try {
            val msg = ApiClient.sendMedia(token, classId, file, mime, { progressPct ->
                // Report an update every 2% (or at completion)
                if (progressPct - lastReportedProgress >= 2 || progressPct >= 100) {
                    lastReportedProgress = progressPct
                    // The callback is not a suspend function, so the write is launched on
                    // repositoryScope. SupervisorJob keeps one failed write from cancelling later
                    // ones.
                    repositoryScope.launch { dao.updateProgress(tempId, progressPct) }
                }
            }, replyTo = replyTo)

            if (msg != null) {
                val entity = msg.toEntity(classId)
                // Prefer server-reported duration; fall back to local measurement
                val finalDurationMs = if (msg.durationMs > 0) msg.durationMs else localDurationMs
                val finalEntity = entity.copy(
                    text       = customText?.takeIf { it.isNotBlank() }
                                 ?: entity.text.takeIf { it.isNotBlank() }
                                 ?: optimisticLabel,
                    type       = msgType,
                    fileUrl    = entity.fileUrl?.takeIf { it.isNotBlank() } ?: file.absolutePath,
                    status     = "sent",
                    progress   = 100,
                    durationMs = finalDurationMs
                )
                // Link the local file to the server URL for VideoThumbnailHelper
                if (msgType == "video" && !entity.fileUrl.isNullOrBlank()) {
                    VideoThumbnailHelper.linkVideoUrl(file.absolutePath, entity.fileUrl, context)
                }
                dao.swapTempWithSent(tempId, finalEntity)
                true
            } else {
                // Server returned null; check whether the message was saved anyway: the refresh
                // then removed the placeholder along with the other unsent rows of this type.
                if (refreshMessages(classId) && dao.getById(tempId) == null) {
                    true
                } else {
                    dao.updateStatus(tempId, "failed")
                    false
                }
            }
        } catch (e: Exception) {
            AppLog.e("ChatRepository", "sendMedia error", e)
            // Check the server before marking the message as failed. An expired session there
            // marks it failed too, as sendMessage does.
            if (runCatching { refreshMessages(classId) }.getOrDefault(false) && dao.getById(tempId) == null) {
                true
            } else {
                dao.updateStatus(tempId, "failed")
                false
            }
        }
    }

    // ─── Retry pending messages ──────────────────────────────────────────────

    suspend fun retryPending() = withContext(Dispatchers.IO) {
        val token   = tokenManager.getToken() ?: return@withContext
        val pending = dao.getPending()
        for (msg in pending) {
            val sent = if (msg.type == "text") {
                ApiClient.sendMessage(token, msg.classId, msg.text, msg.replyTo) != null
            } else {
                // An absent path becomes File(""), which fails exists() and leaves the row
                // pending.
                val file = File(msg.fileUrl ?: "")
                if (!file.exists()) {
                    false  // file missing — leave as pending
                } else {
                    val mime = when (msg.type) {
                        "voice" -> if (file.extension == "aac") "audio/aac" else "audio/mp4"
                        "video" -> "video/mp4"
                        else    -> "image/jpeg"
                    }
                    ApiClient.sendMedia(token, msg.classId, file, mime, replyTo = msg.replyTo) != null
                }
            }
            // The local row is dropped rather than swapped. The server copy arrives on the next
            // refresh.
            if (sent) dao.delete(msg.id)
        }
    }

    // ─── Retry a single failed message ───────────────────────────────────────

    suspend fun retryMessage(id: Long): Boolean = withContext(Dispatchers.IO) {
        val token = tokenManager.getToken() ?: return@withContext false
        val msg   = dao.getById(id) ?: return@withContext false
        // Only rows marked failed are retried, so a row already uploading is not sent twice.
        if (msg.status != "failed") return@withContext false

        if (msg.type == "text") {
            val resp = ApiClient.sendMessage(token, msg.classId, msg.text, msg.replyTo)
                ?: return@withContext false
            val entity = resp.toEntity(msg.classId)
                .copy(status = "sent", progress = 100)
            dao.swapTempWithSent(id, entity)
            return@withContext true
        }

        // Media retry — take the file path from the existing DB entry
        val file = File(msg.fileUrl ?: "")
        if (!file.exists()) {
            AppLog.e("ChatRepository", "retry failed: file not found ${msg.fileUrl}")
            return@withContext false
        }

        val mime = when (msg.type) {
            "voice" -> if (file.extension == "aac") "audio/aac" else "audio/mp4"
            "video" -> "video/mp4"
            else    -> "image/jpeg"
        }

        // Reset to pending + progress 0 so UI shows continuous progress
        dao.updateStatus(id, "pending")
        dao.updateProgress(id, 0)

        val progressCb: (Int) -> Unit = { pct ->
            repositoryScope.launch { dao.updateProgress(id, pct) }
        }

        val resp = ApiClient.sendMedia(token, msg.classId, file, mime, progressCb, msg.replyTo)
            ?: run {
                dao.updateStatus(id, "failed")
                return@withContext false
            }

        val entity = resp.toEntity(msg.classId)
            .copy(type = msg.type, fileUrl = resp.fileUrl ?: msg.fileUrl, status = "sent", progress = 100)
        dao.swapTempWithSent(id, entity)
        true
    }

    // ─── Delete / Edit ───────────────────────────────────────────────────────

    suspend fun deleteMessage(messageId: Long): Boolean = withContext(Dispatchers.IO) {
        // Remove the local copy first.
        dao.delete(messageId)
        // Without a token, deletion stays local only. The method returns true on every path.
        val token = tokenManager.getToken() ?: return@withContext true
        try {
            ApiClient.deleteMessage(token, messageId)
        } catch (e: Exception) {
            // Network failure — local copy already removed; server deletion is best-effort.
        }
        return@withContext true
    }

    suspend fun editMessage(messageId: Long, newText: String): Boolean = withContext(Dispatchers.IO) {
        dao.updateText(messageId, newText)
        // The local edit stands whatever the server answers. The method always returns true.
        val token = tokenManager.getToken() ?: return@withContext true
        return@withContext try {
            val ok = ApiClient.editMessage(token, messageId, newText)
            if (!ok) {
                AppLog.e("ChatRepository", "editMessage failed server, keep local id=$messageId")
            }
            true
        } catch (e: Exception) {
            // Connection error — local copy updated, server edit best-effort.
            AppLog.e("ChatRepository", "editMessage failed server, keep local id=$messageId")
            true
        }
    }

    // ─── Forward ─────────────────────────────────────────────────────────────

    suspend fun forwardMessage(messageId: Long, targetClassId: Long): Boolean = withContext(Dispatchers.IO) {
        val token = tokenManager.getToken() ?: return@withContext false
        return@withContext ApiClient.forwardMessage(token, messageId, targetClassId)
    }

    // ─── Mark all messages as read ───────────────────────────────────────────

    /** Immediately clears the unread badge for [classId]. */
    suspend fun markAsRead(classId: Long): Unit = withContext(Dispatchers.IO) {
        dao.markAllAsSeen(classId)
        // Let the server know; failures are ignored
        try {
            tokenManager.getToken()?.let { token ->
                ApiClient.fetchMessages(token, classId, 0L)
            }
        } catch (_: Exception) {}
    }

    // ─── Reply ───────────────────────────────────────────────────────────────

    suspend fun replyMessage(classId: Long, text: String, replyTo: Long): Boolean =
        sendMessage(classId, text, replyTo)

    // ─── Mapper ──────────────────────────────────────────────────────────────

    private fun ChatMessage.toEntity(classId: Long) = ChatEntity(
        id         = id.takeIf { it != 0L } ?: System.currentTimeMillis(),
        classId    = classId,
        senderId   = senderId,
        senderName = senderName ?: tokenManager.getDisplayName(),
        roleKey    = roleKey ?: "student",
        roleLabel  = roleLabel ?: "",
        text       = text ?: "",
        time       = time?.takeIf { it.isNotBlank() }
                        ?: Date().let { SimpleDateFormat("HH:mm",       Locale.getDefault()).format(it) },
        date       = date?.takeIf { it.isNotBlank() }
                        ?: Date().let { SimpleDateFormat("yyyy-MM-dd",  Locale.getDefault()).format(it) },
        isMine     = isMine,
        seen       = seen,
        type       = type ?: "text",
        fileUrl    = fileUrl,
        replyTo    = replyTo,
        status     = status ?: "sent",
        progress   = progress,
        durationMs = durationMs
    )
}
