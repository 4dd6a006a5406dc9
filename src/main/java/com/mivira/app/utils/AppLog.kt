package com.mivira.app.utils

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * App-wide diagnostic logger.
 *
 * Keeps a ring buffer of every log line plus any uncaught crash, and can share
 * the whole thing through the system share sheet.
 *
 * Usage anywhere:  AppLog.d("Tag", "msg") / AppLog.i / AppLog.w / AppLog.e(err)
 * Install once in Activity.onCreate(): AppLog.installCrashHandler(this)
 * Export:          AppLog.share(context)  -> opens Android share sheet
 */
object AppLog {

    /**
     * Oldest lines are dropped past this count, so the export holds at most the last 800 entries.
     */
    private const val MAX_BUFFER = 800
    private val buffer = ArrayDeque<String>(MAX_BUFFER + 16)
    private val lock = Any()
    private const val PREFIX = "MiviRa"

    /**
     * A new formatter on each call, because SimpleDateFormat is not thread-safe and push runs on
     * any thread.
     */
    private fun time(): String =
        SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(Date())

    private fun push(level: String, tag: String, msg: String) {
        // The line is built outside the lock so the locked section only touches the deque.
        val line = "${time()} $level/$PREFIX/$tag: $msg"
        synchronized(lock) {
            // Evict before appending so the size never exceeds MAX_BUFFER; the 801st line pushes
            // out the first.
            if (buffer.size >= MAX_BUFFER) buffer.removeFirst()
            buffer.addLast(line)
        }
    }

    fun d(tag: String, msg: String) { push("D", tag, msg); Log.d("$PREFIX/$tag", msg) }
    fun i(tag: String, msg: String) { push("I", tag, msg); Log.i("$PREFIX/$tag", msg) }
    fun w(tag: String, msg: String, tr: Throwable? = null) {
        push("W", tag, msg + (if (tr != null) "\n" + Log.getStackTraceString(tr) else ""))
        if (tr != null) Log.w("$PREFIX/$tag", msg, tr) else Log.w("$PREFIX/$tag", msg)
    }
    fun e(tag: String, msg: String, tr: Throwable? = null) {
        push("E", tag, msg + (if (tr != null) "\n" + Log.getStackTraceString(tr) else ""))
        if (tr != null) Log.e("$PREFIX/$tag", msg, tr) else Log.e("$PREFIX/$tag", msg)
    }

    /** Install a global uncaught-exception handler that persists stack to a file
     *  so the next launch can include it in the exported log. */
    fun installCrashHandler(context: Context) {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is kept and called last, so the default crash behaviour still
        // follows.
        Thread.setDefaultUncaughtExceptionHandler { t, ex ->
            try {
                val sb = StringBuilder()
                sb.append("=== CRASH ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())} ===\n")
                sb.append("thread=${t.name} app=1.0.1(2) ")
                sb.append("sdk=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER} ${Build.MODEL}\n")
                sb.append(Log.getStackTraceString(ex)).append("\n")
                // A crash entry is one multi-line element; the loop trims back to MAX_BUFFER after
                // adding it.
                synchronized(lock) { buffer.addLast(sb.toString()); while (buffer.size > MAX_BUFFER) buffer.removeFirst() }
                // Written to disk because the buffer lives only in memory and is lost when the
                // process dies.
                File(context.filesDir, "crash-last.txt").writeText(sb.toString())
            } catch (_: Exception) {}
            // Reached even if recording failed, since the catch above swallows every Exception.
            prev?.uncaughtException(t, ex)
        }
    }

    /** App version and device line placed at the top of the exported log. */
    private fun header(context: Context): String {
        val sb = StringBuilder()
        try {
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            sb.append("app=${pi.versionName}(${pi.versionCode}) sdk=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER} ${Build.MODEL}\n")
        } catch (_: Exception) { sb.append("app=?\n") }
        return sb.toString()
    }

    /** Build the full log text (header + last crash + buffer). IO on caller's thread. */
    fun exportText(context: Context, maxLines: Int = 400): String {
        val sb = StringBuilder()
        sb.append(header(context))
        try {
            val f = File(context.filesDir, "crash-last.txt")
            // Empty files and files over 200,000 bytes are skipped, keeping the read and the
            // shared text bounded.
            if (f.exists() && f.length() in 1..200_000) sb.append("--- last crash ---\n").append(f.readText()).append("\n")
        } catch (_: Exception) {}
        synchronized(lock) {
            // Copies under the lock so concurrent pushes can't change the deque mid-iteration;
            // default is the newest 400 of up to 800.
            val take = if (buffer.size > maxLines) buffer.takeLast(maxLines) else buffer.toList()
            for (l in take) sb.append(l).append('\n')
        }
        return sb.toString()
    }

    /** Launch the system share sheet with the full log as text. */
    fun share(context: Context) {
        try {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "MiviRa app log")
                // The full export is built here on the calling thread, including the file read.
                putExtra(Intent.EXTRA_TEXT, exportText(context))
            }
            context.startActivity(Intent.createChooser(intent, "ارسال لاگ پشتیبانی"))
        } catch (_: Exception) {}
    }
}
