/*
 * Installs a book on the device. activateAndInstall gets a session token and exchanges the QR
 * token for an activation record through ApiClient. It then passes that record to
 * installFromActivation, which runs on the IO dispatcher in a fixed order: free-space check,
 * download to a temporary zip with one retry, size check, optional SHA-256 check, extraction into
 * the book folder, manifest check, then license and format records in BookStore. Most failing
 * steps remove what they wrote and return a FailReason, which failMessage turns into user text,
 * while onProgress receives the current phase name with done/total counts.
 */
package com.mivira.app.books

import android.content.Context
import com.mivira.app.ApiClient
import com.mivira.app.AuthExpiredException
import com.mivira.app.TokenManager
import com.mivira.app.utils.AppLog
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * نصب کتاب روی دستگاه:
 *   فعال‌سازی توکن QR ← دانلود ZIP ←
 *   اعتبارسنجی حجم و SHA-256 ← باز کردن zip ← ثبت مجوز محلی.
 *
 * SHA-256 اختیاری است: اگر سرور هش نفرستد فقط اعتبارسنجی حجم اجرا می‌شود.
 */
class BookInstaller(private val context: Context) {

    /**
     * Supplies the device id and the per-book folder, and records the license and installed format
     * once extraction succeeds.
     */
    private val store = BookStore(context)

    /**
     * Outcome seen by callers of activateAndInstall; SessionExpired covers both a missing valid
     * token and an AuthExpiredException from activation, and Fail carries ready-to-show text.
     */
    sealed class Result {
        data class Ok(val bookId: String) : Result()
        object SessionExpired : Result()
        data class Fail(val message: String) : Result()
    }

    /**
     * Lower-level outcome of installFromActivation; Fail keeps the reason and a detail string
     * separately so failMessage can format them.
     */
    sealed class InstallResult {
        object Ok : InstallResult()
        data class Fail(val reason: FailReason, val detail: String) : InstallResult()
    }

    enum class FailReason { DOWNLOAD, SIZE_MISMATCH, HASH_MISMATCH, UNZIP, NO_MANIFEST, NO_SPACE }

    /**
     * فعال‌سازی توکنِ QR و نصبِ کاملِ کتاب.
     * @param onProgress تابعی برای نوار پیشرفت: (فاز, دریافت, کل) — فاز: activation/download/verify/install/done
     */
    suspend fun activateAndInstall(
        qrToken: String,
        onProgress: (phase: String, done: Long, total: Long) -> Unit,
    ): Result = withContext(Dispatchers.IO) {
        try {
            // A null token returns SessionExpired before any network call is made.
            val jwt = TokenManager(context).getValidToken()
                ?: return@withContext Result.SessionExpired
            val deviceId = store.deviceId()
            onProgress("activation", 0, 1)

            val act = try {
                // Other exceptions are logged and become null, so they end in the same
                // invalid-token message as an empty or incomplete response.
                ApiClient.activateBook(jwt, qrToken.trim(), deviceId)
            } catch (e: AuthExpiredException) {
                return@withContext Result.SessionExpired
            } catch (e: Exception) {
                AppLog.e("BookInstaller", "activate error", e)
                null
            }
            // Without a bookId or download URL there is nothing to install, so this is treated as
            // an invalid or already-used token.
            if (act == null || act.bookId.isBlank() || act.downloadUrl.isBlank()) {
                return@withContext Result.Fail("توکن نامعتبر است یا قبلاً روی گوشی دیگری فعال شده")
            }

            // The only non-Fail result is Ok, which is reported with the activation's bookId.
            when (val r = installFromActivation(act, deviceId, onProgress)) {
                is InstallResult.Fail -> Result.Fail(failMessage(r.reason, r.detail))
                else -> Result.Ok(act.bookId)
            }
        } catch (e: Exception) {
            // Unexpected exceptions anywhere above become a Fail carrying the exception message.
            AppLog.e("BookInstaller", "activateAndInstall error", e)
            Result.Fail("خطا: ${e.message}")
        }
    }

    /**
     * پس از دریافت BookActivation: دانلود ← حجم/SHA ← باز کردن
     * زیپ ← ثبت مجوز محلی.
     */
    suspend fun installFromActivation(
        act: BookActivation,
        deviceId: String,
        onProgress: (phase: String, done: Long, total: Long) -> Unit,
    ): InstallResult = withContext(Dispatchers.IO) {
        try {
            // (۰) فضای کافی: ZIP + extract + ~۲۰ مگ حاشیه.
            if (act.size > 0) {
                // If the free space cannot be read, it counts as unlimited and the check passes.
                val free = try { context.filesDir.usableSpace } catch (e: Exception) { Long.MAX_VALUE }
                // Room for the zip, its extracted copy and a 20 MiB margin; for example, size 100
                // MiB needs 220 MiB. When size is 0 or unknown the whole check is skipped.
                val need = act.size * 2 + 20L * 1024 * 1024
                AppLog.d("BookInstaller", "space free=$free need=$need size=${act.size}")
                if (free < need) {
                    return@withContext InstallResult.Fail(
                        FailReason.NO_SPACE,
                        "لازم ~${need / 1024 / 1024} مگ، آزاد ~${free / 1024 / 1024} مگ"
                    )
                }
            }

            // (۱) دانلود ZIP به فایل موقت — با یک بار تلاش مجدد خودکار.
            val tmp = File(context.filesDir, "books/.tmp_${act.bookId}.zip")
            // Removes a leftover temp file from an earlier interrupted install of the same book.
            try { tmp.delete() } catch (e: Exception) {}
            onProgress("download", 0, act.size)
            var ok = false
            var attempt = 0
            // At most two attempts; the loop stops at the first one that reports success.
            while (!ok && attempt < 2) {
                attempt++
                if (attempt > 1) {
                    AppLog.w("BookInstaller", "download retry $attempt")
                    try { tmp.delete() } catch (e: Exception) {}
                }
                // If the download reports no total (t <= 0), progress uses the size from the
                // activation instead.
                ok = ApiClient.downloadBookFile(act.downloadUrl, act.downloadToken, tmp) { g, t ->
                    onProgress("download", g, if (t > 0) t else act.size)
                }
            }
            if (!ok) {
                AppLog.e("BookInstaller", "download failed after $attempt attempts")
                // The detail is the number of attempts made, which is 2 here.
                return@withContext InstallResult.Fail(FailReason.DOWNLOAD, "تلاش $attempt")
            }
            AppLog.d("BookInstaller", "downloaded bytes=${tmp.length()} expected=${act.size}")

            // (۲) حجم با سرور باید یکی باشد.
            if (act.size > 0 && tmp.length() != act.size) {
                // Integer MiB division, so 5.9 MiB received of 10 MiB shows as 5 of 10.
                val detail = "${tmp.length() / 1024 / 1024} از ${act.size / 1024 / 1024} مگ"
                AppLog.e("BookInstaller", "size mismatch $detail")
                try { tmp.delete() } catch (e: Exception) {}
                return@withContext InstallResult.Fail(FailReason.SIZE_MISMATCH, detail)
            }

            // (۳) اعتبارسنجی SHA-256 (فقط وقتی سرور هش فرستاده)
            val expectedSha = act.sha256
            // A null or blank hash skips verification, leaving the size check as the only
            // integrity test.
            if (!expectedSha.isNullOrBlank()) {
                onProgress("verify", 0, 1)
                if (!sha256Matches(tmp, expectedSha)) {
                    AppLog.e("BookInstaller", "sha256 mismatch expected=${expectedSha.take(16)}...")
                    try { tmp.delete() } catch (e: Exception) {}
                    return@withContext InstallResult.Fail(FailReason.HASH_MISMATCH, "")
                }
            }

            // (۴) باز کردن zip در پوشهٔ کتاب (قبلش پوشهٔ قبلی حذف می‌شود)
            onProgress("install", 0, 1)
            val dest = store.bookDir(act.bookId)
            // Wipes any earlier install of this book so files from an older version do not remain.
            try { dest.deleteRecursively() } catch (e: Exception) {}
            dest.mkdirs()
            try {
                val zf = ZipFile(tmp)
                zf.use { z ->
                    val entries = z.entries()
                    while (entries.hasMoreElements()) {
                        // با لغو نصب، استخراج پیش از ورودی بعدی متوقف می‌شود.
                        coroutineContext.ensureActive()
                        val entry = entries.nextElement()
                        // Turns backslashes into slashes and strips leading slashes, so
                        // "\\img\\a.png" becomes "img/a.png"; a name that ends up empty is
                        // skipped.
                        val norm = entry.name.replace('\\', '/').trimStart('/')
                        if (norm.isEmpty()) continue
                        val out = File(dest, norm)
                        // مسیر مطلق‌شده باید زیر dest بماند (Zip-Slip)
                        if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
                            throw SecurityException("bad zip entry: ${entry.name}")
                        }
                        if (entry.isDirectory) { out.mkdirs() } else {
                            out.parentFile?.mkdirs()
                            z.getInputStream(entry).use { input ->
                                FileOutputStream(out).use { output -> input.copyTo(output) }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // The Zip-Slip SecurityException and a cancellation from ensureActive also land
                // here and are reported as UNZIP after the partial folder is removed.
                AppLog.e("BookInstaller", "unzip error", e)
                try { dest.deleteRecursively() } catch (ex: Exception) {}
                return@withContext InstallResult.Fail(FailReason.UNZIP, e.message ?: "")
            } finally {
                // زیپِ موقت در همهٔ مسیرهای موفق/ناموفقِ مرحلهٔ ۴ پاک می‌شود.
                try { tmp.delete() } catch (e: Exception) {}
            }

            // (۵) manifest باید وجود داشته باشد
            if (!File(dest, "manifest.json").exists()) {
                // manifest.json must sit at the top of the book folder, or the extracted content
                // is discarded.
                try { dest.deleteRecursively() } catch (e: Exception) {}
                AppLog.e("BookInstaller", "no manifest in zip")
                return@withContext InstallResult.Fail(FailReason.NO_MANIFEST, "")
            }

            // (۵-ب) گزارش محتوا که چند تصویر/صوت/ویدیو استخراج شده
            try {
                // Only for logging; any error while walking the folder is ignored and does not
                // affect the install.
                val all = dest.walkTopDown().filter { it.isFile }.toList()
                val img = all.count { it.extension.lowercase() in listOf("jpg", "jpeg", "png") }
                val aud = all.count { it.extension.lowercase() == "mp3" }
                val vid = all.count { it.extension.lowercase() == "mp4" }
                AppLog.d("BookInstaller", "installed ${act.bookId}: files=${all.size} img=$img aud=$aud vid=$vid")
            } catch (e: Exception) {}

            // (۶) ثبت مجوز محلی
            store.saveLicense(BookLicense(act.bookId, act.title, deviceId, System.currentTimeMillis(), act.version))
            // فرمتِ نصب‌شده را ثبت کن.
            store.markInstalledFormat(act.bookId)
            // Reported only after the license and format have been saved.
            onProgress("done", 1, 1)
            InstallResult.Ok
        } catch (e: Exception) {
            AppLog.e("BookInstaller", "install error", e)
            // Any exception not handled by an earlier step is reported under the DOWNLOAD reason.
            InstallResult.Fail(FailReason.DOWNLOAD, e.message ?: "")
        }
    }

    /**
     * Reads the file in 256 KiB chunks so large books are never held in memory; any read error
     * returns false, which the caller treats as HASH_MISMATCH.
     */
    private fun sha256Matches(file: File, expectedHex: String): Boolean {
        return try {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(256 * 1024)
                while (true) {
                    val n = input.read(buf); if (n < 0) break
                    md.update(buf, 0, n)
                }
            }
            // Two lowercase hex digits per byte, giving 64 characters; the comparison below trims
            // the expected value and ignores case, so an uppercase hash from the server still
            // matches.
            val hex = md.digest().joinToString("") { "%02x".format(it) }
            hex.equals(expectedHex.trim(), ignoreCase = true)
        } catch (e: Exception) { false }
    }

    companion object {
        /**
         * Inserts the detail only for DOWNLOAD, SIZE_MISMATCH, UNZIP and NO_SPACE; the other
         * reasons get fixed text.
         */
        fun failMessage(reason: FailReason, detail: String): String = when (reason) {
            FailReason.DOWNLOAD -> "دانلود ناقص ماند. اینترنت را بررسی و دوباره تلاش کنید. ($detail)"
            FailReason.SIZE_MISMATCH -> "حجم فایل با سرور نمی‌خواند ($detail). دوباره تلاش کنید."
            FailReason.HASH_MISMATCH -> "فایل دانلودشده خراب است (عدم تطابق هش). دوباره تلاش کنید؛ اگر تکرار شد به پشتیبانی بگویید."
            FailReason.UNZIP -> "خطا در استخراج فایل. ($detail)"
            FailReason.NO_MANIFEST -> "بسته سرور ناقص است (manifest ندارد). به پشتیبانی اطلاع دهید."
            FailReason.NO_SPACE -> "حافظه کافی نیست ($detail). کمی فضا آزاد کنید."
        }
    }
}
