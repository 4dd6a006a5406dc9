/*
 * Uploads one local file to a class chat through ApiService.sendMedia and returns the server's
 * ChatMessage, or null on any failure. It first checks the file's size, then settles on a MIME
 * type and file extension. It optionally wraps the body to report upload progress, and it logs
 * failures instead of throwing.
 */
package com.mivira.app

import com.mivira.app.models.ChatMessage
import com.mivira.app.utils.AppLog
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun sendMediaRequest(
    file: File,
    mimeType: String,
    classId: Long,
    onProgress: ((Int) -> Unit)?,
    replyTo: Long?,
    token: String
): ChatMessage? {
    // Every failure path, including the early returns below, yields null, so callers cannot tell a
    // rejected file from a network or server error.
    return try {
        if (!file.exists() || file.length() == 0L) {
            AppLog.e("ApiClient", "sendMedia aborted: file missing or empty ${file.absolutePath}")
            return null
        }
        // The limit is 100 MiB (104,857,600 bytes), checked before anything is sent.
        val maxBytes = 100L * 1024 * 1024
        if (file.length() > maxBytes) {
            AppLog.e("ApiClient", "sendMedia aborted: file exceeds 100MB (${file.length()} bytes)")
            return null
        }

        // Extension wins for known audio types, otherwise the declared MIME type picks a generic one
        val ext = file.extension.lowercase()
        val effectiveMime = when {
            ext == "aac" -> "audio/aac"
            ext == "m4a" -> "audio/mp4"
            // The checks run in order. A .aac or .m4a extension wins first; otherwise a .mp3 file
            // or any audio MIME becomes audio/mpeg, so voice.ogg declared as audio/ogg is sent as
            // audio/mpeg.
            ext == "mp3" || mimeType.contains("audio", ignoreCase = true) -> "audio/mpeg"
            mimeType.contains("video", ignoreCase = true) -> "video/mp4"
            // Every image is labelled image/jpeg, for example one declared as image/png.
            mimeType.contains("image", ignoreCase = true) -> "image/jpeg"
            else -> mimeType
        }

        AppLog.d("ApiClient", "sendMedia file=${file.name} size=${file.length()} mime=$effectiveMime ($mimeType) classId=$classId")
        val classIdBody = classId.toString().toRequestBody("text/plain".toMediaTypeOrNull())
        val rawBody = file.asRequestBody(effectiveMime.toMediaTypeOrNull())
        val progressBody = if (onProgress != null) {
            ApiClient.ProgressRequestBody(rawBody, onProgress)
        } else {
            rawBody
        }
        // With no extension on the file, one is taken from the effective MIME. Anything neither
        // video nor audio falls back to jpg, including an unmatched type such as application/pdf.
        val safeName = file.extension.lowercase().ifBlank {
            when {
                effectiveMime.contains("video") -> "mp4"
                effectiveMime.contains("audio") -> "aac"
                else -> "jpg"
            }
        }
        // The local file name is never sent; for example, a timestamp of 1000 gives
        // upload_1000.mp4.
        val filename = "upload_${System.currentTimeMillis()}.$safeName"
        val part = MultipartBody.Part.createFormData("file", filename, progressBody)
        val replyToBody = replyTo?.toString()?.toRequestBody("text/plain".toMediaTypeOrNull())

        val resp = ApiClient.service.sendMedia("Bearer $token", classIdBody, part, replyToBody)
        if (resp.isSuccessful) {
            AppLog.d("ApiClient", "sendMedia success id=${resp.body()?.id}")
            resp.body()
        } else {
            val code = resp.code()
            val err = resp.errorBody()?.string()?.take(1000)
            AppLog.e("ApiClient", "sendMedia failed code=$code err=$err")
            null
        }
    } catch (e: Exception) {
        AppLog.e("ApiClient", "sendMedia error", e)
        null
    }
}
