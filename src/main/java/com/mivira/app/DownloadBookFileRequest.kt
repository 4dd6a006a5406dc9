package com.mivira.app

import com.mivira.app.utils.AppLog
import java.io.File
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Downloads a book file into [destFile], reporting progress as
 * (bytes downloaded, content length). Returns `true` on success; on failure
 * the partial file is deleted and `false` is returned.
 */
class DownloadBookFileRequest(private val url: String, private val dlToken: String, private val destFile: File, private val onProgress: (Long, Long) -> Unit) {
    suspend fun invoke(): Boolean {
        return try {
            val resp = ApiClient.service.downloadBook(url, dlToken)
            if (!resp.isSuccessful) {
                AppLog.e("ApiClient", "downloadBook HTTP ${resp.code()}")
                return false
            }
            val body = resp.body() ?: return false
            // contentLength() is -1 when unknown; progress then reports -1 as total, and the
            // length check is skipped.
            val total = body.contentLength()
            var downloaded = 0L

            val buf = ByteArray(1 shl 18) // 256 KB
            // Creates missing folders before opening the output stream.
            destFile.parentFile?.mkdirs()
            body.byteStream().use { ins ->
                destFile.outputStream().use { out ->
                    while (true) {
                        // Checked per chunk so cancellation stops between reads; its
                        // CancellationException is caught below, deleting the partial file.
                        coroutineContext.ensureActive()
                        val n = ins.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        downloaded += n
                        onProgress(downloaded, total)
                    }
                }
            }
            // Truncated body check: Content-Length was advertised but fewer
            // bytes arrived, so the incomplete file is discarded.
            if (total > 0 && downloaded != total) {
                try { destFile.delete() } catch (ex: Exception) {}
                return false
            }
            true
        } catch (e: Exception) {
            AppLog.e("ApiClient", "downloadBookFile exception", e)
            // Any failure, including cancellation, removes the partial file.
            try { destFile.delete() } catch (ex: Exception) {}
            false
        }
    }
}
