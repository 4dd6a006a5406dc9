package com.mivira.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/**
 * Teacher's history, the goals screen and a student's attendance (issue 7, jobs 3 to 5). Class 136 is the stand-in's
 * seed for these tests only: neda (41) scored 3 on 1403-09-01 and 4 on 09-03 and was late on 09-02; omid (42) scored
 * 2 on 09-01, was absent on 09-02 and not listed on 09-03. The attendance of 09-01 is dated 1403/09/01.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ClassRecordsJobsTest {

    init { StandIn.school() }

    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    /**
     * Every history test opens the same class 136 with the title "Ch 7-8".
     */
    private fun history() = startScreen(TeacherHistoryActivity::class.java, "class_id" to 136L, "class_title" to "Ch 7-8")

    /** Date, badge or total, and the line under it, of each day a history row shows once expanded. */
    private fun days(rv: RecyclerView, i: Int): List<String> {
        // The header click expands the row. The row is then fetched again so the checks read what
        // the list shows after the expand.
        laidOutRow(rv, i).findViewById<View>(R.id.rlHistoryHeader).performClick()
        val box = laidOutRow(rv, i).findViewById<ViewGroup>(R.id.llHistoryDays)
        assertEquals(View.VISIBLE, box.visibility)
        // Only children that contain a day-date view are kept, so any other view in the box is
        // skipped.
        return (0 until box.childCount).map { box.getChildAt(it) }.filter { it.findViewById<View>(R.id.tvHistoryDayDate) != null }
            .map { "${text(it, R.id.tvHistoryDayDate)} ${text(it, R.id.tvHistoryDayTotal)} ${text(it, R.id.tvHistoryDaySkills)}" }
    }

    @Test
    fun historyJoinsRosterScoresAndAttendanceIntoSummariesSortedByTotal() {
        StandIn.signIn("reza")
        val a = history()
        assertEquals("سوابق Ch 7-8", text(a.window.decorView, R.id.tvHistoryClassTitle))
        // Days are counted across scores and attendance together. The attendance day written with
        // slashes matches a scored day, so the count is three and not four.
        assertEquals("3 روز ثبت‌شده", text(a.window.decorView, R.id.tvHistoryCount)) // 1403/09/01 is 1403-09-01
        val rv = a.findViewById<RecyclerView>(R.id.rvHistory)
        val rows = (0..1).map { laidOutRow(rv, it) }
        // Rows are sorted by total, highest first. The first row has scores of 3 and 4, giving Σ 7
        // and Avg 3.5. The second has a single 2. A late day counts toward the percent, which is
        // why the first row shows 100% with only two Present.
        assertEquals(
            listOf(
                "Neda Salehi Present 2 • Absent 0 • 100%  |  Avg 3.5 Σ 7",
                "Omid Nouri Present 1 • Absent 2 • 33%  |  Avg 2 Σ 2"
            ),
            rows.map { "${text(it, R.id.tvHistoryName)} ${text(it, R.id.tvHistorySummary)} ${text(it, R.id.tvHistoryTotal)}" }
        )
        // Scored days come first, highest total first, and each score is broken into skills: 4 =
        // 1+1+1+1 and 3 = 1+1+0.5+0.5. The attendance-only late day follows with its own note.
        assertEquals(
            listOf("1403/09/03 4 / 4 R 1 • L 1 • W 1 • S 1", "1403/09/01 3 / 4 R 1 • L 1 • W 0.5 • S 0.5", "1403/09/02 تأخیر Recorded on web"),
            days(rv, 0)
        )
        // A day on which the student was missing from the attendance list still shows as absent,
        // so together with the recorded absence the second student has Absent 2 and 1 of 3 = 33%.
        assertEquals(
            listOf("1403/09/01 2 / 4 R 0.5 • L 0.5 • W 0.5 • S 0.5", "1403/09/03 غایب No record", "1403/09/02 غایب No record"),
            days(rv, 1)
        )
    }

    @Test
    fun historyStopsWhenScoresFailAndShowsScoresAloneWhenOnlyAttendanceFails() {
        StandIn.signIn("reza")
        // When the scores route fails, the screen shows only the error and no partial list.
        val a = withRouteAnswering("daily-scores-history") { history() }
        assertEquals("خطا در دریافت سوابق نمرات", text(a.window.decorView, R.id.tvHistoryError))
        withRouteAnswering("attendance-history") { clickAndSettle(a, R.id.btnHistoryRetry) }
        // With scores alone, only the two scored days remain.
        assertEquals("2 روز ثبت‌شده", text(a.window.decorView, R.id.tvHistoryCount))
        val omid = laidOutRow(a.findViewById(R.id.rvHistory), 1)
        // On the second row, one scored day and one unscored day give Present 1, Absent 1 and 50%.
        assertEquals("Present 1 • Absent 1 • 50%  |  Avg 2", text(omid, R.id.tvHistorySummary))
    }

    private fun goals(vararg extras: Pair<String, Any?>) = startScreen(TeacherGoalsActivity::class.java, *extras)

    /**
     * Returns the URL the WebView was last asked to load, which shows which asset page was chosen.
     */
    private fun page(a: TeacherGoalsActivity) = shadowOf(a.findViewById<WebView>(R.id.wvGoals)).lastLoadedUrl

    @Test
    fun goalsShowAManagersChosenLevelOrTheLevelOfATeachersActiveClass() {
        StandIn.signIn("reza")
        // A manager passes the asset and title directly, and the title is shown after a prefix.
        val chosen = goals("goal_asset" to "goals/eu910.html", "goal_title" to "Everybody Up Ch 9-10")
        assertEquals("اهداف — Everybody Up Ch 9-10", text(chosen.window.decorView, R.id.tvGoalsTitle))
        assertEquals("file:///android_asset/goals/eu910.html", page(chosen))

        StandIn.signIn("maryam")
        // A teacher passes a class instead, and the asset is derived from the class title.
        val own = goals("class_id" to 101L, "class_title" to "Everybody Up Ch 3-4", "class_status" to "در حال برگزاری")
        assertEquals("file:///android_asset/goals/eu34.html", page(own))
        // Every level the screens name ships as a page with the level's title.
        val assets = RuntimeEnvironment.getApplication().assets
        for ((title, asset) in TeacherGoals.ALL_GOALS) {
            // Each asset in ALL_GOALS must contain a title tag equal to its listed title. The
            // asset path is used as the failure message.
            assertTrue(asset, assets.open(asset).bufferedReader().readText().contains("<title>$title</title>"))
        }
    }

    @Test
    fun goalsTurnAwayStudentsTeachersAskingForAnyLevelAndEndedClassesAndNameAnUnknownLevel() {
        StandIn.signIn("sara")
        // A student is refused: the activity finishes and a toast explains why.
        assertTrue(goals("class_id" to 101L, "class_title" to "Everybody Up Ch 3-4").isFinishing)
        assertEquals("فقط برای معلم‌ها", ShadowToast.getTextOfLatestToast())

        StandIn.signIn("maryam")
        // A teacher may not open a level by asset path.
        assertTrue(goals("goal_asset" to "goals/eu12.html").isFinishing)
        assertEquals("فقط برای مدیریت", ShadowToast.getTextOfLatestToast())
        // A class whose status marks it as ended is refused even though it belongs to the teacher.
        assertTrue(goals("class_id" to 95L, "class_title" to "Everybody Up Ch 1-2", "class_status" to "پایان یافته").isFinishing)
        assertEquals("اهداف فقط برای کلاس‌های در حال برگزاری نمایش داده می‌شود", ShadowToast.getTextOfLatestToast())

        // An unresolvable title keeps the screen open, hides the WebView and names the title in
        // the empty message.
        val unknown = goals("class_id" to 101L, "class_title" to "Conversation Club")
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.wvGoals).visibility)
        assertEquals("برای این سطح اهداف ثبت نشده است (Conversation Club)", text(unknown.window.decorView, R.id.tvGoalsEmpty))
    }

    @Test
    fun aClassTitleChoosesItsLevelsGoals() {
        assertEquals("goals/eu1112.html", TeacherGoals.resolveGoalAsset("Everybody Up Chapter 11-12")) // not 1-2
        // A single number selects the two-level page that contains it: 12 gives the 11-12 page,
        // and 7 gives the 7-8 page.
        assertEquals("goals/eu1112.html", TeacherGoals.resolveGoalAsset("Level 12"))
        // Underscores work as separators just like spaces and hyphens.
        assertEquals("goals/eu910.html", TeacherGoals.resolveGoalAsset("EU_9_10"))
        assertEquals("goals/eu78.html", TeacherGoals.resolveGoalAsset("Level 7"))
        assertEquals("goals/starter.html", TeacherGoals.resolveGoalAsset("Starter A-B"))
        // A number outside every level gives null, which the screen turns into the empty message.
        assertEquals(null, TeacherGoals.resolveGoalAsset("Level 13"))
    }

    private fun attendance() = startScreen(StudentAttendanceActivity::class.java, "class_id" to 136L, "class_title" to "Ch 7-8")

    @Test
    fun aStudentSeesTheSummaryAndDaysOfTheirAttendance() {
        StandIn.signIn("neda")
        val a = attendance()
        // The signed-in student has two present days, one late day and no absences.
        assertEquals("حاضر 2 • تأخیر 1 • غایب 0", text(a.window.decorView, R.id.tvAttSummary))
        assertEquals("حضور 100%", text(a.window.decorView, R.id.tvAttPercent)) // late counts as attended
        val rv = a.findViewById<RecyclerView>(R.id.rvAttendance)
        // A set is compared because only the day-to-status pairs are checked, not their order.
        assertEquals(
            setOf("1403/09/01 حاضر", "1403/09/02 تأخیر", "1403/09/03 حاضر"),
            (0 until rv.adapter!!.itemCount).map { laidOutRow(rv, it) }
                .map { "${text(it, R.id.tvHistoryDayDate)} ${text(it, R.id.tvHistoryDayTotal)}" }.toSet()
        )
    }

    @Test
    fun attendanceShowsErrorThenEmptyOnRetryAndAPercentThatDropsItsFraction() {
        StandIn.signIn("omid")
        // The failing route makes the screen show its network error.
        val a = withRouteAnswering("my-attendance") { attendance() }
        assertEquals("خطا در دریافت حضور و غیاب. اینترنت را بررسی کنید.", text(a.window.decorView, R.id.tvAttError))
        // An empty array is not an error: the retry shows the empty state instead.
        withRouteAnswering("my-attendance", 200, "[]") { clickAndSettle(a, R.id.btnAttRetry) }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.tvAttEmpty).visibility)
        clickAndSettle(a, R.id.btnAttRetry)
        // With the normal answer, one present day against two absences gives 1/3 = 33.3%, shown as
        // 33% without the fraction.
        assertEquals("حاضر 1 • تأخیر 0 • غایب 2", text(a.window.decorView, R.id.tvAttSummary))
        assertEquals("حضور 33%", text(a.window.decorView, R.id.tvAttPercent))
    }
}
