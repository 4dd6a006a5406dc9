/*
 * Shows one class's history by reading a class id and title from the launching intent, then
 * fetching the roster, the daily score history and the attendance history one after another in a
 * lifecycle coroutine. A missing token, an expired session or a failed roster or score request
 * hides the list and shows the error box, whose retry button runs the whole load again. A failed
 * attendance request is only logged, and the screen continues without attendance data. Dates from
 * both histories are normalised, merged and sorted before everything goes to HistoryAdapter.
 */
package com.mivira.app

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivira.app.adapters.HistoryAdapter
import com.mivira.app.utils.AppLog
import com.mivira.app.utils.Immersive
import kotlinx.coroutines.launch

/**
 * History screen for a class. Lists every date that has scores or attendance
 * data, latest first.
 */
class TeacherHistoryActivity : AppCompatActivity() {

    /**
     * Stays -1 until onCreate reads the intent, and loadData only runs after a positive id has
     * been confirmed.
     */
    private var classId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Immersive.apply(this)
        setContentView(R.layout.activity_teacher_history)

        classId = intent.getLongExtra("class_id", -1L)
        val classTitle = intent.getStringExtra("class_title") ?: "کلاس"

        // Zero, negative or absent ids close the screen before any view is wired or any request is
        // made.
        if (classId <= 0) {
            Toast.makeText(this, "کلاس نامعتبر است", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        findViewById<TextView>(R.id.tvHistoryClassTitle).text = "سوابق $classTitle"
        findViewById<View>(R.id.btnHistoryBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnHistoryRetry).setOnClickListener { loadData() }
        findViewById<RecyclerView>(R.id.rvHistory).layoutManager = LinearLayoutManager(this)

        loadData()
    }

    // Loads the class roster, the daily score history and the attendance
    // history one after another and combines them into the list.
    private fun loadData() {
        // Views are looked up on every call, so a retry reuses the same widgets and resets their
        // visibility below.
        val pb = findViewById<ProgressBar>(R.id.pbHistory)
        val errBox = findViewById<View>(R.id.layoutHistoryError)
        val tvErr = findViewById<TextView>(R.id.tvHistoryError)
        val rv = findViewById<RecyclerView>(R.id.rvHistory)
        val tvCount = findViewById<TextView>(R.id.tvHistoryCount)

        pb.visibility = View.VISIBLE
        errBox.visibility = View.GONE
        rv.visibility = View.GONE

        // Normalises a date to its first 10 characters with '-' separators.
        fun normalize(s: String?): String =
            (s ?: "").trim().take(10).replace('/', '-')

        // The coroutine is tied to the activity lifecycle, so it is cancelled if the screen is
        // destroyed mid-load.
        lifecycleScope.launch {
            try {
                val tokenManager = TokenManager(this@TeacherHistoryActivity)
                val token = tokenManager.getValidToken()

                if (token.isNullOrBlank()) {
                    showError(pb, errBox, tvErr, rv, "نشست منقضی شده، لطفاً دوباره وارد شوید")
                    return@launch
                }

                // Each request turns an auth failure into an immediate session message and exits,
                // while other errors become null so the next check can pick a specific message.
                val students = try {
                    ApiClient.fetchClassStudents(token, classId)
                } catch (e: AuthExpiredException) {
                    showError(pb, errBox, tvErr, rv, "نشست منقضی شده، لطفاً دوباره وارد شوید")
                    return@launch
                } catch (e: Exception) {
                    AppLog.e("TeacherHistory", "students error", e)
                    null
                }
                if (students == null) {
                    showError(pb, errBox, tvErr, rv, "خطا در دریافت لیست دانش‌آموزان")
                    return@launch
                }

                val history = try {
                    ApiClient.fetchDailyScoresHistory(token, classId)
                } catch (e: AuthExpiredException) {
                    showError(pb, errBox, tvErr, rv, "نشست منقضی شده، لطفاً دوباره وارد شوید")
                    return@launch
                } catch (e: Exception) {
                    AppLog.e("TeacherHistory", "history error", e)
                    null
                }
                if (history == null) {
                    showError(pb, errBox, tvErr, rv, "خطا در دریافت سوابق نمرات")
                    return@launch
                }

                // Unlike the two requests above, this failure is not fatal: null attendance
                // becomes an empty map below, so only score dates are listed.
                val attendanceHistory = try {
                    ApiClient.fetchAttendanceHistory(token, classId)
                } catch (e: AuthExpiredException) {
                    showError(pb, errBox, tvErr, rv, "نشست منقضی شده، لطفاً دوباره وارد شوید")
                    return@launch
                } catch (e: Exception) {
                    // Don't fail the whole history view if attendance load fails.
                    AppLog.e("TeacherHistory", "attendance history error", e)
                    null
                }

                // Attendance data keyed by normalised date.
                val attendanceByDate = attendanceHistory
                    ?.filter { !it.date.isNullOrBlank() }
                    ?.associate { normalize(it.date) to it.data }
                    ?: emptyMap()

                // Union of every date that appears in either the scores
                // history or the attendance history.
                val dates = history.mapNotNull { it.date?.let(::normalize) }
                // Attendance dates are already normalised map keys, so merging them with
                // normalised score dates lets distinct drop a day that appears in both.
                // sortedDescending compares strings, which gives newest first only for zero-padded
                // year-first dates. If attendance holds two entries for one normalised date,
                // associate keeps the later one.
                val allDates = (dates + attendanceByDate.keys)
                    .filter { it.isNotBlank() }
                    .distinct()
                    .sortedDescending()

                // The list is shown only once every required request has succeeded.
                pb.visibility = View.GONE
                errBox.visibility = View.GONE
                rv.visibility = View.VISIBLE

                rv.adapter = HistoryAdapter(
                    students = students,
                    scores = history,
                    sessionDates = allDates,
                    attendance = attendanceByDate,
                )
                // The label shows the number of distinct merged days; for example, two score dates
                // plus one attendance-only date give three. With no dates the label is cleared.
                tvCount.text = if (allDates.isNotEmpty()) {
                    "${allDates.size} روز ثبت‌شده"
                } else {
                    ""
                }

            } catch (e: Exception) {
                // Catches anything outside the per-request handlers, such as token lookup errors,
                // and shows the exception message.
                AppLog.e("TeacherHistory", "loadData error", e)
                showError(pb, errBox, tvErr, rv, "خطا: ${e.message}")
            }
        }
    }

    /**
     * Shared by every failure path so the progress bar and list are always hidden together when
     * the error box appears.
     */
    private fun showError(
        pb: ProgressBar,
        errBox: View,
        tvErr: TextView,
        rv: RecyclerView,
        msg: String,
    ) {
        pb.visibility = View.GONE
        rv.visibility = View.GONE
        errBox.visibility = View.VISIBLE
        tvErr.text = msg
    }

    // Re-apply immersive when returning to this activity.
    override fun onResume() {
        super.onResume()
        // Applied again on resume because the immersive state set in onCreate can be lost while
        // the activity is in the background.
        Immersive.onResume(this)
    }

    // Re-apply when the window regains focus.
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }
}
