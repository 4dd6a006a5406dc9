/*
 * Shows one student's attendance for the class given by the launching intent's "class_id" extra.
 * onCreate checks the id, wires the back and retry buttons, then calls loadData. loadData resets
 * the views to a loading state and fetches records inside lifecycleScope with a token from
 * TokenManager. It ends in one of three states: the error panel, the empty message, or the summary
 * card plus the list. showError is the shared exit for failures, and retry reruns loadData from
 * scratch.
 */
package com.mivira.app

import android.os.Bundle
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.view.View
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivira.app.adapters.StudentAttendanceAdapter
import com.mivira.app.models.MyAttendance
import com.mivira.app.utils.AppLog
import com.mivira.app.utils.Immersive
import kotlinx.coroutines.launch

class StudentAttendanceActivity : AppCompatActivity() {

    /**
     * Read once from the intent; -1 marks a missing extra, and any value of 0 or below closes the
     * screen before loadData can use it.
     */
    private var classId: Long = -1L

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Immersive.apply(this)
        setContentView(R.layout.activity_student_attendance)

        classId = intent.getLongExtra("class_id", -1L)
        val classTitle = intent.getStringExtra("class_title") ?: "کلاس"
        // finish() does not stop onCreate by itself, so the return is needed to skip view setup
        // and the fetch.
        if (classId <= 0) {
            Toast.makeText(this, "کلاس نامعتبر است", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        findViewById<TextView>(R.id.tvAttClassTitle).text = "حضور و غیاب $classTitle"
        findViewById<View>(R.id.btnAttBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnAttRetry).setOnClickListener { loadData() }
        findViewById<RecyclerView>(R.id.rvAttendance).layoutManager = LinearLayoutManager(this)

        loadData()
    }

    private fun loadData() {
        val pb = findViewById<ProgressBar>(R.id.pbAttendance)
        val layoutError = findViewById<View>(R.id.layoutAttError)
        val tvError = findViewById<TextView>(R.id.tvAttError)
        val tvEmpty = findViewById<TextView>(R.id.tvAttEmpty)
        val rv = findViewById<RecyclerView>(R.id.rvAttendance)
        val cardSummary = findViewById<View>(R.id.cardAttSummary)
        val tvSummary = findViewById<TextView>(R.id.tvAttSummary)
        val tvPercent = findViewById<TextView>(R.id.tvAttPercent)

        // Every result view is hidden first, so a retry from the error panel never shows a stale
        // summary or list from an earlier attempt.
        pb.visibility = View.VISIBLE
        layoutError.visibility = View.GONE
        tvEmpty.visibility = View.GONE
        rv.visibility = View.GONE
        cardSummary.visibility = View.GONE
        tvPercent.text = ""

        lifecycleScope.launch {
            try {
                val token = TokenManager(this@StudentAttendanceActivity).getValidToken()
                if (token.isNullOrBlank()) {
                    showError(pb, layoutError, tvError, rv, "نشست منقضی شده، لطفاً دوباره وارد شوید")
                    return@launch
                }
                // The inner try splits the outcomes: an expired session shows the sign-in message
                // and stops, while any other fetch exception is logged and becomes null, which
                // leads to the network message below. The outer catch covers failures elsewhere,
                // such as getting the token.
                val records: List<MyAttendance>? = try {
                    ApiClient.fetchMyAttendance(token, classId)
                } catch (e: AuthExpiredException) {
                    showError(pb, layoutError, tvError, rv, "نشست منقضی شده، لطفاً دوباره وارد شوید")
                    return@launch
                } catch (e: Exception) { AppLog.e("StudentAtt", "fetch error", e); null }

                if (records == null) {
                    showError(pb, layoutError, tvError, rv, "خطا در دریافت حضور و غیاب. اینترنت را بررسی کنید.")
                    return@launch
                }

                pb.visibility = View.GONE
                layoutError.visibility = View.GONE

                if (records.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    return@launch
                }

                // Summary computation
                var present = 0; var late = 0; var absent = 0
                // Status is matched ignoring case; null or any other value is counted nowhere, so
                // such records still appear in the list but not in the totals.
                for (r in records) {
                    when (r.status?.lowercase()) {
                        "present" -> present++
                        "late" -> late++
                        "absent" -> absent++
                    }
                }
                val total = present + late + absent
                // Late counts as attended, and integer division truncates: 3 present, 1 late and 2
                // absent give 400 / 6 = 66. If no status is recognised, total is 0 and the percent
                // shows 0.
                val percent = if (total > 0) ((present + late) * 100) / total else 0

                cardSummary.visibility = View.VISIBLE
                tvSummary.text = "حاضر $present • تأخیر $late • غایب $absent"
                tvPercent.text = "حضور $percent%"

                rv.visibility = View.VISIBLE
                rv.adapter = StudentAttendanceAdapter(records)
            } catch (e: Exception) {
                AppLog.e("StudentAtt", "loadData error", e)
                showError(pb, layoutError, tvError, rv, "خطا: ${e.message}")
            }
        }
    }

    /**
     * Only the progress bar, list and error views change here; the summary card and empty text
     * stay hidden because loadData hid them before launching.
     */
    private fun showError(
        pb: ProgressBar, layoutError: View, tvError: TextView, rv: RecyclerView, msg: String
    ) {
        pb.visibility = View.GONE
        rv.visibility = View.GONE
        layoutError.visibility = View.VISIBLE
        tvError.text = msg
    }

    /**
     * Immersive is reapplied on resume and on focus change, after the framework's own handling.
     */
    override fun onResume() { super.onResume(); Immersive.onResume(this) }
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus); Immersive.onFocusChanged(this, hasFocus)
    }
}
