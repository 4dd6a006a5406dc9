/*
 * Shows one class's student list for today's Jalali date, where a teacher enters daily scores and
 * marks attendance. onCreate checks the class id passed in the intent, binds the views and calls
 * loadData. loadData fetches the students, today's complete scores and today's attendance status,
 * then builds a StudentScoreAdapter that locks rows already recorded. The save button runs
 * confirmAndSave, which collects entries from the adapter and asks for confirmation. saveScores
 * then posts the scores, then the attendance, and reloads. The shared state is classId, todayKey
 * and the current adapter, and loadData must not run until onCreate has bound every lateinit view
 * and set todayKey.
 */
package com.mivira.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.mivira.app.adapters.StudentScoreAdapter
import com.mivira.app.models.DailyScoreItem
import com.mivira.app.utils.AppLog
import com.mivira.app.utils.Immersive
import com.mivira.app.utils.JalaliDate
import kotlinx.coroutines.launch

class TeacherClassActivity : AppCompatActivity() {

    /**
     * -1 means the class id is missing; onCreate finishes the activity for any value of 0 or less,
     * so every later request sees a positive id.
     */
    private var classId = -1L
    private var classTitle = "کلاس"

    /**
     * Set once in onCreate and used as the date key for both fetching and saving scores, so reads
     * and writes stay on the day the screen was opened, even if it stays open past midnight.
     */
    private lateinit var todayKey: String

    private lateinit var rvStudents: RecyclerView
    private lateinit var pbLoading: ProgressBar
    private lateinit var layoutError: View
    private lateinit var tvError: TextView
    private lateinit var btnRetry: Button
    private lateinit var btnSave: MaterialButton

    /**
     * Null until the first successful load, and replaced with a new instance on every reload;
     * confirmAndSave does nothing while it is null.
     */
    private var adapter: StudentScoreAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Immersive.apply(this)
        setContentView(R.layout.activity_teacher_class)

        classId = intent.getLongExtra("class_id", -1L)
        classTitle = intent.getStringExtra("class_title") ?: "کلاس"

        // Returning here, before any view is bound, matters because loadData and the click
        // handlers would touch lateinit fields that are never set.
        if (classId <= 0) {
            Toast.makeText(this, "کلاس نامعتبر است", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        findViewById<TextView>(R.id.tvTeacherClassTitle).text = classTitle

        val today = JalaliDate.today()
        todayKey = today.key
        findViewById<TextView>(R.id.tvTeacherDate).text = today.display

        findViewById<View>(R.id.btnTeacherBack).setOnClickListener { finish() }

        // ── Bind views ──
        rvStudents = findViewById(R.id.rvStudents)
        pbLoading = findViewById(R.id.pbTeacherScores)
        layoutError = findViewById(R.id.layoutTeacherScoresError)
        tvError = findViewById(R.id.tvTeacherScoresError)
        btnRetry = findViewById(R.id.btnTeacherScoresRetry)
        btnSave = findViewById(R.id.btnSaveScores)

        // Pad the save bar by the keyboard height so it stays visible
        val root = findViewById<View>(R.id.rootTeacherClass)
        // Sets the save bar's bottom padding to the keyboard height, and back to 0 when the
        // keyboard hides, replacing any bottom padding from the layout; the insets are returned
        // unconsumed so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
            val bar = findViewById<View>(R.id.layoutSaveBar)
            bar.setPadding(bar.paddingLeft, bar.paddingTop, bar.paddingRight, ime.bottom)
            insets
        }

        rvStudents.layoutManager = LinearLayoutManager(this)

        btnRetry.setOnClickListener { loadData() }
        btnSave.setOnClickListener { confirmAndSave() }

        // ── History ──
        findViewById<View>(R.id.btnViewHistory).setOnClickListener {
            val intent = Intent(this, TeacherHistoryActivity::class.java)
            intent.putExtra("class_id", classId)
            intent.putExtra("class_title", classTitle)
            startActivity(intent)
        }

        // ── Goals ──
        findViewById<View>(R.id.btnTeacherGoals).setOnClickListener {
            val intent = Intent(this, TeacherGoalsActivity::class.java)
            intent.putExtra("class_id", classId)
            intent.putExtra("class_title", classTitle)
            // The qualified this@ is needed because the local val named intent shadows the
            // activity's own intent; the status is passed along from whatever launched this
            // screen.
            intent.putExtra("class_status", this@TeacherClassActivity.intent.getStringExtra("class_status"))
            startActivity(intent)
        }

        // Runs last because it needs all lateinit views bound and todayKey set.
        loadData()
    }

    private fun loadData() {
        // Disabling save while loading stops a save from running against the old adapter during a
        // reload.
        pbLoading.visibility = View.VISIBLE
        layoutError.visibility = View.GONE
        rvStudents.visibility = View.GONE
        btnSave.isEnabled = false

        lifecycleScope.launch {
            try {
                // Makes three requests in turn; only a failed student fetch stops the screen,
                // while failed score or attendance fetches are logged and treated as having no
                // data.
                val token = TokenManager(this@TeacherClassActivity).getValidToken()
                if (token.isNullOrBlank()) {
                    showError("نشست منقضی شده، لطفاً دوباره وارد شوید")
                    return@launch
                }

                // 1. دانش‌آموزان
                val students = try {
                    ApiClient.fetchClassStudents(token, classId)
                } catch (e: AuthExpiredException) {
                    // An expired session ends the whole load with an error panel; any other
                    // exception becomes null and is handled below.
                    showError("نشست منقضی شده، لطفاً دوباره وارد شوید"); return@launch
                } catch (e: Exception) {
                    AppLog.e("TeacherClass", "fetchClassStudents error", e); null
                }

                // Null (the request failed) and empty (no students enrolled) get different
                // messages, and in both cases the list stays hidden.
                if (students == null) {
                    showError("خطا در دریافت لیست دانش‌آموزان. اینترنت را بررسی کنید.")
                    return@launch
                }
                if (students.isEmpty()) {
                    showError("دانش‌آموزی در این کلاس ثبت نشده است.")
                    return@launch
                }

                // 2. نمرات امروز اگر قبلاً ثبت شده
                val existingScores = try {
                    ApiClient.fetchDailyScores(token, classId, todayKey)
                } catch (e: AuthExpiredException) {
                    showError("نشست منقضی شده، لطفاً دوباره وارد شوید"); return@launch
                } catch (e: Exception) {
                    AppLog.e("TeacherClass", "fetchDailyScores error", e); null
                }

                // Only complete entries lock a row; associateBy keeps the last entry for a
                // repeated studentId. Example: three entries with one incomplete give a map of
                // two, and the toast reports 2.
                val scoreMap = existingScores
                    ?.filter { it.isComplete }
                    ?.associateBy { it.studentId }
                    ?: emptyMap()

                // Scrolling 250 ms later lets the keyboard finish opening; the focused row is
                // placed 8dp below the top of the list.
                adapter = StudentScoreAdapter(students, scoreMap).also { ad ->
                    ad.onFieldFocused = { position ->
                        // Scroll the focused row near the top once the keyboard has settled.
                        rvStudents.postDelayed({
                            val lm = rvStudents.layoutManager as? LinearLayoutManager
                            lm?.scrollToPositionWithOffset(position, dpToPx(8))
                        }, 250)
                    }
                }
                rvStudents.adapter = adapter

                pbLoading.visibility = View.GONE
                layoutError.visibility = View.GONE
                rvStudents.visibility = View.VISIBLE
                btnSave.isEnabled = true

                val filledCount = scoreMap.size
                if (filledCount > 0) {
                    Toast.makeText(
                        this@TeacherClassActivity,
                        "$filledCount نفر قبلاً ثبت شده‌اند و قفل‌اند",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // 3. وضعیت حضور امروز — اگر قبلاً ثبت شده، لیست قفل شود
                val attStatus = try {
                    // Runs after the list is already shown and save is enabled, so the rows stay
                    // editable until this returns and may lock them.
                    ApiClient.fetchAttendanceStatus(token, classId)
                } catch (e: AuthExpiredException) {
                    showError("نشست منقضی شده، لطفاً دوباره وارد شوید"); return@launch
                } catch (e: Exception) {
                    AppLog.e("TeacherClass", "fetchAttendanceStatus error", e); null
                }
                if (attStatus != null && attStatus.recorded) {
                    // Locking by attendance goes beyond the per-score locks, and disabling save
                    // here leaves the whole list read-only for today.
                    adapter?.lockByAttendance(attStatus.data)
                    btnSave.isEnabled = false
                    Toast.makeText(
                        this@TeacherClassActivity,
                        "لیست حضور امروز قبلاً ثبت شده و قفل است",
                        Toast.LENGTH_LONG
                    ).show()
                }

            } catch (e: Exception) {
                // Catches anything not handled above, including a failure while getting the token
                // or building the adapter.
                AppLog.e("TeacherClass", "loadData error", e)
                showError("خطا در دریافت اطلاعات: ${e.message}")
            }
        }
    }

    /**
     * Hides the list and disables save, so the only way forward is the retry button, which calls
     * loadData again.
     */
    private fun showError(msg: String) {
        pbLoading.visibility = View.GONE
        rvStudents.visibility = View.GONE
        btnSave.isEnabled = false
        layoutError.visibility = View.VISIBLE
        tvError.text = msg
    }

    // ─── Save ───────────────────────────────────────────────────────────────────

    private fun confirmAndSave() {
        val ad = adapter ?: return
        // Incomplete carries a ready-made message; Ok splits the entries into scored items and
        // absent students.
        when (val result = ad.collectValidItems()) {
            is StudentScoreAdapter.CollectResult.Incomplete -> {
                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
            }
            is StudentScoreAdapter.CollectResult.Ok -> {
                // No scores and no absentees means nothing new to record, so no request is sent.
                if (result.items.isEmpty() && result.absentIds.isEmpty()) {
                    Toast.makeText(this, "هیچ مورد جدیدی برای ثبت نیست", Toast.LENGTH_SHORT).show()
                    return
                }

                // هیچ نمره‌ای وارد نشده → فقط غیبت‌ها را ثبت کن، لیست قفل شود
                if (result.items.isEmpty()) {
                    val msg = "همه ${result.absentIds.size} نفر غایب ثبت می‌شوند و لیست امروز قفل می‌شود. ادامه می‌دهید؟"
                    AlertDialog.Builder(this)
                        .setTitle("ثبت حضور")
                        .setMessage(msg)
                        .setPositiveButton("ثبت غیبت") { _, _ ->
                            saveScores(emptyList(), result.absentIds)
                        }
                        .setNegativeButton("انصراف", null)
                        .show()
                    return
                }

                // Names at most five absentees. Example: with 7 absent, the first five are joined
                // with the Persian comma and an ellipsis marker is appended; the count in the
                // header still says 7.
                val absentInfo = if (result.absentNames.isNotEmpty()) {
                    "\n\nغایب (${result.absentNames.size} نفر):\n" +
                        result.absentNames.take(5).joinToString("، ") +
                        if (result.absentNames.size > 5) " و …" else ""
                } else ""
                AlertDialog.Builder(this)
                    .setTitle("ثبت نمرات و حضور")
                    .setMessage(
                        "نمرات ${result.items.size} دانش‌آموز ثبت و حضور امروز " +
                        "(حاضر/غایب) در لیست رسمی ثبت می‌شود. " +
                        "پس از ثبت هیچ‌کدام قابل تغییر نیست.$absentInfo"
                    )
                    .setPositiveButton("ثبت") { _, _ ->
                        saveScores(result.items.map {
                            // Copies only the student id and the four skill scores from each
                            // collected item into the request model.
                            DailyScoreItem(
                                studentId = it.studentId,
                                reading   = it.reading,
                                listening = it.listening,
                                writing   = it.writing,
                                speaking  = it.speaking
                            )
                        }, result.absentIds)
                    }
                    .setNegativeButton("انصراف", null)
                    .show()
            }
        }
    }

    /**
     * Posts scores first, then attendance, then reloads so that newly saved rows come back locked.
     * Every early exit calls resetSaveButton so the button never stays disabled.
     */
    private fun saveScores(items: List<DailyScoreItem>, absentIds: List<Long>) {
        btnSave.isEnabled = false
        btnSave.text = "در حال ثبت..."

        lifecycleScope.launch {
            try {
                val token = TokenManager(this@TeacherClassActivity).getValidToken()
                if (token.isNullOrBlank()) {
                    Toast.makeText(this@TeacherClassActivity, "نشست منقضی شده", Toast.LENGTH_SHORT).show()
                    resetSaveButton(); return@launch
                }

                // ۱) ذخیره نمرات — فقط وقتی نمره‌ای هست. ردیف‌هایی که قبلاً ثبت
                // شده‌اند در skipped برمی‌گردند.
                if (items.isNotEmpty()) {
                    val result = try {
                        ApiClient.saveDailyScores(token, classId, todayKey, items)
                    } catch (e: AuthExpiredException) {
                        Toast.makeText(this@TeacherClassActivity, "نشست منقضی شده", Toast.LENGTH_SHORT).show()
                        resetSaveButton(); return@launch
                    } catch (e: Exception) {
                        AppLog.e("TeacherClass", "save scores error", e); null
                    }
                    if (result == null) {
                        Toast.makeText(
                            this@TeacherClassActivity,
                            "خطا در ثبت نمرات. دوباره تلاش کنید.",
                            Toast.LENGTH_SHORT
                        ).show()
                        resetSaveButton(); return@launch
                    }
                    // Rows the server reports as skipped are only counted in a toast and do not
                    // stop the attendance step.
                    if (result.skipped.isNotEmpty()) {
                        Toast.makeText(
                            this@TeacherClassActivity,
                            "${result.skipped.size} نفر قبلاً ثبت شده بودند",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // ۲) ثبت حضور — حاضرانِ نمره‌دار + حاضرانِ قفل‌شده همگی «present»،
                // غایبان «absent».
                val attendanceMap = LinkedHashMap<Long, String>()
                adapter?.lockedPresentIds()?.forEach { attendanceMap[it.toLong()] = "present" }
                items.forEach { attendanceMap[it.studentId] = "present" }
                absentIds.forEach { attendanceMap[it] = "absent" }

                var attendanceLocked = false
                var attendanceOk = true
                // An empty map skips the request, and attendanceOk stays true, so the success
                // message is shown.
                if (attendanceMap.isNotEmpty()) {
                    try {
                        attendanceOk = ApiClient.saveAttendance(token, classId, attendanceMap)
                    } catch (e: AttendanceLockedException) {
                        attendanceLocked = true
                    } catch (e: AuthExpiredException) {
                        Toast.makeText(this@TeacherClassActivity, "نشست منقضی شده", Toast.LENGTH_SHORT).show()
                        resetSaveButton(); return@launch
                    } catch (e: Exception) {
                        AppLog.e("TeacherClass", "save attendance error", e)
                        attendanceOk = false
                    }
                }

                when {
                    attendanceLocked -> Toast.makeText(
                        this@TeacherClassActivity,
                        "نمرات ثبت شد ولی لیست حضور امروز قبلاً ثبت شده بود",
                        Toast.LENGTH_LONG
                    ).show()
                    !attendanceOk -> Toast.makeText(
                        this@TeacherClassActivity,
                        "نمرات ثبت شد ولی ثبت حضور خطا خورد؛ دوباره وارد شوید",
                        Toast.LENGTH_LONG
                    ).show()
                    else -> {
                        val msg = if (items.isEmpty()) {
                            "${absentIds.size} نفر غایب ثبت و لیست امروز قفل شد"
                        } else {
                            "${items.size} نمره و حضور امروز با موفقیت ثبت شد"
                        }
                        Toast.makeText(this@TeacherClassActivity, msg, Toast.LENGTH_LONG).show()
                    }
                }
                // بارگذاری مجدد — نمرات ثبتی قفل می‌شوند
                resetSaveButton()
                loadData()

            } catch (e: Exception) {
                // An unexpected failure does not reload, so the entered values stay in the current
                // adapter for another try.
                AppLog.e("TeacherClass", "saveScores error", e)
                Toast.makeText(this@TeacherClassActivity, "خطا: ${e.message}", Toast.LENGTH_SHORT).show()
                resetSaveButton()
            }
        }
    }

    private fun resetSaveButton() {
        btnSave.isEnabled = true
        btnSave.text = "ثبت نمرات"
    }

    /**
     * Truncates toward zero; for example, 8dp at density 2.75 gives 22px.
     */
    private fun dpToPx(dp: Int): Int =
        (dp * resources.displayMetrics.density).toInt()

    override fun onResume() {
        super.onResume()
        // Passes resume and window focus changes to Immersive, alongside the Immersive.apply call
        // in onCreate.
        Immersive.onResume(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }
}
