/*
 * Exercises the teacher's class screen end to end: loading a roster with today's saved scores and
 * attendance, locking scored rows and then the whole day, checking and saving the four skill
 * scores together with the day's attendance, and recovering from a failed or empty roster load.
 * The top-level helpers are internal so other tests in the package can reuse them. startScreen
 * builds the activity from extras, settleScreen waits until the activity's lifecycleScope has no
 * running child coroutine, and withRouteAnswering overrides one REST route for the length of a
 * block. Server state outlives each test, so every test works on its own class id.
 * saveBehindTheScreen writes through ApiClient directly, so a test can set up saved state the
 * screen has not seen.
 */
package com.mivira.app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.mivira.app.adapters.StudentScoreAdapter
import com.mivira.app.models.ClassStudent
import com.mivira.app.models.DailyScore
import com.mivira.app.models.DailyScoreItem
import com.mivira.app.utils.JalaliDate
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Runs [block] while the stand-in answers [path] with [status] and [body] instead. */
internal fun <T> withRouteAnswering(path: String, status: Int = 500, body: String = "{}", block: () -> T): T =
    answering("/wp-json/inewera/v1/$path", status, body, block)

/** Clicks [id] on [a] and waits until what it started has ended. */
internal fun clickAndSettle(a: AppCompatActivity, id: Int) = a.findViewById<View>(id).performClick().also { settleScreen(a) }

/** Row [i] of [rv], once a frame has laid it out. */
internal fun laidOutRow(rv: RecyclerView, i: Int): View {
    // Idling 100 ms lets a frame bind the row. The !! fails the test if row i was not laid out,
    // for example when it is off screen, which is why the class runs on a tall 1200dp screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    return rv.findViewHolderForAdapterPosition(i)!!.itemView
}

/** Waits until every coroutine [a] launched (loads, saves and the reloads after them) has ended. */
internal fun settleScreen(a: AppCompatActivity) = waitUntil { a.lifecycleScope.coroutineContext.job.children.none() }

/** Starts [cls] with [extras] as the app does, and waits until its loading has ended. */
internal fun <A : AppCompatActivity> startScreen(cls: Class<A>, vararg extras: Pair<String, Any?>): A {
    val intent = Intent(RuntimeEnvironment.getApplication(), cls)
    // Long values go in as Long extras. Any other value is cast to String?, so passing an Int
    // would throw ClassCastException.
    for ((k, v) in extras) when (v) {
        is Long -> intent.putExtra(k, v)
        else -> intent.putExtra(k, v as String?)
    }
    // setup() takes the activity through create, start and resume, and settleScreen then waits out
    // its first loads.
    return Robolectric.buildActivity(cls, intent).setup().get().also { settleScreen(it) }
}

/**
 * Teacher's class screen (issue 7, jobs 1 and 2). The classes 131-135 (and 136, where nothing is saved) and their students neda (41) and omid (42) are
 * the stand-in's seed for these tests only; reza (manager) opens them as staff. Saved state lives on in the stand-in,
 * so each test owns its class and day.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class TeacherClassJobsTest {

    /**
     * reza's token authorises the test's own ApiClient calls. signIn also stores the session the
     * screen itself uses.
     */
    private val token = StandIn.signIn("reza").token
    /**
     * Today's Jalali key, so the direct score calls hit the same day the screen shows.
     */
    private val today = JalaliDate.today().key

    private fun open(classId: Long) =
        startScreen(TeacherClassActivity::class.java, "class_id" to classId, "class_title" to "Everybody Up Ch 5-6")

    private fun row(a: Activity, i: Int): View = laidOutRow(a.findViewById(R.id.rvStudents), i)

    /**
     * The order reading, listening, writing, speaking matches DailyScoreItem's constructor order.
     */
    private fun inputs(row: View) =
        listOf(R.id.etReading, R.id.etListening, R.id.etWriting, R.id.etSpeaking).map { row.findViewById<EditText>(it) }

    /**
     * zip stops at the shorter list, so passing fewer values leaves the remaining fields
     * untouched.
     */
    private fun type(row: View, vararg values: String) = inputs(row).zip(values).forEach { (et, v) -> et.setText(v) }

    private fun save(a: Activity) = a.findViewById<View>(R.id.btnSaveScores)

    /**
     * The latest dialog shown, or null if none has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    private fun attendance(classId: Long) = runBlocking { ApiClient.fetchAttendanceStatus(token, classId)!! }

    private fun scores(classId: Long) = runBlocking { ApiClient.fetchDailyScores(token, classId, today)!! }

    /**
     * The two saves are independent, and either may be skipped with null. The attendance save sits
     * in runCatching, so a rejected save does not abort the test's setup.
     */
    private fun saveBehindTheScreen(classId: Long, score: DailyScoreItem?, att: Map<Long, String>?) = runBlocking {
        score?.let { ApiClient.saveDailyScores(token, classId, today, listOf(it)) }
        att?.let { runCatching { ApiClient.saveAttendance(token, classId, it) } }
    }

    @Test
    fun classScreenLocksTodaysScoredRowsThenTheWholeDayOnceAttendanceIsRecorded() {
        // Neda is saved beforehand with 1 + 0.5 + 1 + 0.75 = 3.25.
        saveBehindTheScreen(131, DailyScoreItem(41, 1.0, 0.5, 1.0, 0.75), null)
        var a = open(131)
        assertEquals("Everybody Up Ch 5-6", a.findViewById<TextView>(R.id.tvTeacherClassTitle).text.toString())
        assertEquals(JalaliDate.today().display, a.findViewById<TextView>(R.id.tvTeacherDate).text.toString())
        assertEquals("Neda Salehi", text(row(a, 0), R.id.tvStudentName))
        assertEquals("ندا صالحی", text(row(a, 0), R.id.tvStudentSub))
        assertEquals("Total: 3.25 / 4", text(row(a, 0), R.id.tvScoreTotal))
        assertEquals(listOf("1", "0.5", "1", "0.75"), inputs(row(a, 0)).map { it.text.toString() })
        // Neda's saved row is locked while Omid's row stays editable. Save stays enabled because
        // Omid can still be saved.
        assertTrue(inputs(row(a, 0)).none { it.isEnabled })
        assertTrue(inputs(row(a, 1)).all { it.isEnabled })
        assertTrue(ShadowToast.showedToast("1 نفر قبلاً ثبت شده‌اند و قفل‌اند"))
        assertTrue(save(a).isEnabled)

        // Once the day's attendance is recorded, the whole day locks: save turns off and every row
        // is read-only.
        saveBehindTheScreen(131, null, mapOf(41L to "present"))
        a = open(131)
        assertTrue(ShadowToast.showedToast("لیست حضور امروز قبلاً ثبت شده و قفل است"))
        assertFalse(save(a).isEnabled)
        assertEquals("غایب", text(row(a, 1), R.id.tvLockedBadge)) // not in the recorded list
        assertTrue(inputs(row(a, 1)).none { it.isEnabled })
    }

    @Test
    fun scoresInPersianDigitsAndTheDaysAttendanceAreSavedThenTheScreenReloadsLocked() {
        val a = open(132)
        // Persian digits and the Persian decimal separator are accepted, so "۰٫۵" is read as 0.5.
        type(row(a, 0), "۱", "۰٫۵", "0.75", "۱")
        save(a).performClick()
        val confirm = dialog()!!
        // Omid's empty row counts as absent, and the confirmation ends by listing him among the
        // absentees.
        assertTrue(confirm.findViewById<TextView>(android.R.id.message)!!.text.endsWith("غایب (1 نفر):\nOmid Nouri"))
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settleScreen(a)

        assertTrue(ShadowToast.showedToast("1 نمره و حضور امروز با موفقیت ثبت شد"))
        val saved = scores(132).single()
        // The values are stored in input order, so writing is 0.75 and speaking is 1.
        assertEquals(listOf(41L, 1.0, 0.5, 0.75, 1.0), with(saved) { listOf(studentId, reading, listening, writing, speaking) })
        // Attendance comes back with string keys. Neda is present because she was scored; Omid is
        // absent.
        assertEquals(mapOf("41" to "present", "42" to "absent"), attendance(132).data)
        // After the save the screen reloads with the day recorded, so everything is locked.
        assertFalse(save(a).isEnabled)
        assertEquals("Total: 3.25 / 4", text(row(a, 0), R.id.tvScoreTotal))
        assertEquals("غایب", text(row(a, 1), R.id.tvLockedBadge))
    }

    @Test
    fun saveStaysDisabledAfterASaveUntilTheReloadedListShows() {
        val a = open(135)
        type(row(a, 0), "1", "1", "1", "1")
        save(a).performClick()
        // The replaced roster route blocks on this latch and then answers 500, which holds the
        // reload that follows a save.
        val reload = CountDownLatch(1)
        StandIn.school().http.createContext("/wp-json/inewera/v1/class-students") { reload.await(); it.sendResponseHeaders(500, -1); it.close() }
        try {
            dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // The success toast appears before the reload ends. While the reload is held, the
            // progress bar shows and save stays off, so no second save can go out before the fresh
            // locks are known.
            waitUntil { ShadowToast.showedToast("1 نمره و حضور امروز با موفقیت ثبت شد") }
            assertEquals(View.VISIBLE, a.findViewById<View>(R.id.pbTeacherScores).visibility)
            assertFalse(save(a).isEnabled)
        } finally {
            // Releasing the latch in finally lets the blocked handler return, and removing the
            // context stops later roster requests from reaching it.
            reload.countDown()
            StandIn.school().http.removeContext("/wp-json/inewera/v1/class-students")
        }
        // Waits for the failed reload's coroutine to end before the test returns.
        settleScreen(a)
    }

    @Test
    fun aScoreLockedRowBoundWhereAnAbsentRowWasShowsTheSavedBadge() {
        // The adapter is built directly, with Neda scored and Omid not.
        val adapter = StudentScoreAdapter(listOf(ClassStudent(41), ClassStudent(42)), mapOf(41L to DailyScore(41, 1.0, 1.0, 1.0, 1.0)))
        // An empty map records the day with nobody present.
        adapter.lockByAttendance(emptyMap())
        // One holder is reused for both positions, as recycling would do.
        val holder = adapter.onCreateViewHolder(FrameLayout(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MiviRa)), 0)
        adapter.onBindViewHolder(holder, 1)
        assertEquals("غایب", text(holder.itemView, R.id.tvLockedBadge))
        // Rebinding that holder to the scored row must replace the absent badge with the saved one
        // rather than keep the stale text.
        adapter.onBindViewHolder(holder, 0)
        assertEquals("ثبت شده", text(holder.itemView, R.id.tvLockedBadge))
    }

    @Test
    fun aPartOrOutOfRangeRowIsRefusedWithItsMessageAndNothingIsAsked() {
        val a = open(136) // nothing is ever saved for today in 136
        for ((values, message) in listOf(
            arrayOf("1", "", "0.5", "") to "Neda Salehi: incomplete - enter all 4 skills (0-1) or leave all empty for absent.",
            arrayOf("1", "1", "1.2", "1") to "Writing for Neda Salehi must be 0-1.",
        )) {
            // A partly filled row, or a value above 1, is refused with its own message.
            type(row(a, 0), *values)
            save(a).performClick()
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            // The refusal happens before any confirmation dialog is built.
            assertEquals(null, dialog())
        }
    }

    @Test
    fun studentsScoredMeanwhileAreReportedSkippedAndAnAlreadyRecordedDaySays409() {
        val a = open(133)
        type(row(a, 0), "1", "1", "1", "1")
        type(row(a, 1), "0.5", "0.5", "0.5", "0.5")
        // Neda's score and the whole day's attendance are saved behind the screen after typing but
        // before the save.
        saveBehindTheScreen(133, DailyScoreItem(41, 0.25, 0.25, 0.25, 0.25), mapOf(41L to "present", 42L to "absent"))
        save(a).performClick()
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settleScreen(a)

        assertTrue(ShadowToast.showedToast("1 نفر قبلاً ثبت شده بودند"))
        assertTrue(ShadowToast.showedToast("نمرات ثبت شد ولی لیست حضور امروز قبلاً ثبت شده بود"))
        // The server keeps Neda's earlier 0.25 × 4 = 1.0, and Omid's 0.5 × 4 = 2.0 is added. Neda
        // is reported as skipped and the attendance as already recorded.
        assertEquals(mapOf(41L to 1.0, 42L to 2.0), scores(133).associate { it.studentId to it.total })
        assertEquals(mapOf("41" to "present", "42" to "absent"), attendance(133).data)
    }

    @Test
    fun savingOnlyAbsenteesAsksToRecordTheAbsences() {
        val a = open(134)
        // Nothing was typed, so every student counts as absent, and the dialog asks to record the
        // absences.
        save(a).performClick()
        val ask = dialog()!!
        assertEquals("همه 2 نفر غایب ثبت می‌شوند و لیست امروز قفل می‌شود. ادامه می‌دهید؟",
            ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertEquals("ثبت غیبت", ask.getButton(AlertDialog.BUTTON_POSITIVE).text.toString())
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settleScreen(a)

        assertTrue(ShadowToast.showedToast("2 نفر غایب ثبت و لیست امروز قفل شد"))
        // Only attendance is written; no score rows are created.
        assertTrue(scores(134).isEmpty())
        assertEquals(mapOf("41" to "absent", "42" to "absent"), attendance(134).data)
    }

    @Test
    fun aFailedOrEmptyRosterShowsItsMessageAndRetryLoadsAgain() {
        // The override answers with its default 500, so the first load shows the network error.
        val a = withRouteAnswering("class-students") { open(136) }
        assertEquals("خطا در دریافت لیست دانش‌آموزان. اینترنت را بررسی کنید.", text(a.window.decorView, R.id.tvTeacherScoresError))
        // A 200 with an empty array is treated as an empty class, which has its own message.
        withRouteAnswering("class-students", 200, "[]") { clickAndSettle(a, R.id.btnTeacherScoresRetry) }
        assertEquals("دانش‌آموزی در این کلاس ثبت نشده است.", text(a.window.decorView, R.id.tvTeacherScoresError))
        // Without an override the roster route answers normally, so both students show and the
        // error layout is hidden.
        clickAndSettle(a, R.id.btnTeacherScoresRetry)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.rvStudents).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutTeacherScoresError).visibility)
        assertEquals(2, a.findViewById<RecyclerView>(R.id.rvStudents).adapter!!.itemCount)
    }
}
