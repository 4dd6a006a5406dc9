package com.mivira.app

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.LineChart
import com.mivira.app.chat.AppDatabase
import com.mivira.app.chat.ChatEntity
import com.mivira.app.models.DailyScoreItem
import com.mivira.app.models.DashboardData
import com.mivira.app.models.ProgressPoint
import com.mivira.app.models.SkillCard
import com.mivira.app.ui.dashboard.DashboardViewModel
import com.mivira.app.ui.dashboard.MyScoresUi
import com.mivira.app.ui.home.HomeFragment
import com.mivira.app.utils.JalaliDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The dashboard tab (students and staff), its banners, goals card and logout, against the school stand-in. */
@RunWith(RobolectricTestRunner::class)
class DashboardJobsTest {

    private val server = StandIn.school()
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshApp() = freshAppSingletons()

    /**
     * The activity opens on its default tab, which is the dashboard.
     */
    private fun dashboard(user: String): MainActivity {
        StandIn.signIn(user)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun studentDashboardShowsTheCacheThenTheFreshScoredProgressBehindItsHeader() {
        // The cache holds one scored point, one point scored 0, and a single Excellent skill.
        DashboardManager(app).saveDashboardData(DashboardData(
            listOf(ProgressPoint("بهار", "1402", 70), ProgressPoint("تابستان", "1402", 0)),
            listOf(SkillCard("Reading", "Excellent", "-", emptyList()))
        ))
        // The failing progress route forces the screen to show the cached dashboard only.
        val cached = answering("/wp-json/inewera/v1/student-progress", 500, "{}") { dashboard("sara") }
        val chart = cached.findViewById<LineChart>(R.id.progressChart)
        // Only scored points are plotted; the list and the general status wait behind the header.
        assertEquals(listOf(70f), chart.data!!.dataSets.single().entries.map { it.y })
        // The chart, the skills list and the general status all start collapsed.
        assertFalse(cached.shown(R.id.progressChart) || cached.shown(R.id.rvSkills) || cached.shown(R.id.cardGeneralStatus))
        cached.findViewById<View>(R.id.llProgressHeader).performClick()
        assertTrue(cached.shown(R.id.progressChart) && cached.shown(R.id.rvSkills))
        assertTrue(cached.shown(R.id.cardGeneralStatus)) // every cached skill is Excellent

        val main = dashboard("sara")
        val fresh = main.findViewById<LineChart>(R.id.progressChart)
        // Waits for the fresh answer, which has two scored points.
        waitUntil { fresh.data?.dataSets?.single()?.entries?.size == 2 }
        // The fresh dashboard's unscored autumn term is left out.
        assertEquals(listOf(84f, 91f), fresh.data!!.dataSets.single().entries.map { it.y })
        // Each axis label is the term followed by the year.
        assertEquals(listOf("تابستان ۱ 1403", "تابستان ۲ 1403"), listOf(0f, 1f).map { fresh.xAxis.label(it) })
        // The left axis is fixed at 0 to 100, whatever the scores are.
        assertEquals(0f to 100f, fresh.axisLeft.axisMinimum to fresh.axisLeft.axisMaximum)
        // The cache keeps all three points, including the unscored 0. Unscored points are dropped
        // only when plotting.
        assertEquals(listOf(84, 91, 0), DashboardManager(app).getCachedData()!!.progressChart.map { it.score })
        main.findViewById<View>(R.id.llProgressHeader).performClick()
        assertTrue(main.shown(R.id.progressChart) && main.shown(R.id.rvSkills))
        assertEquals(4, main.findViewById<RecyclerView>(R.id.rvSkills).adapter!!.itemCount)
        assertFalse(main.shown(R.id.cardGeneralStatus)) // sara's skills are not all Excellent
        main.findViewById<View>(R.id.llProgressHeader).performClick()
        // A second click on the header collapses the chart and the list again.
        assertFalse(main.shown(R.id.progressChart) || main.shown(R.id.rvSkills))

        // A skill sent without its advice still shows.
        val json = """{"progress_chart":[{"term":"بهار","score":80}],"skills":[{"name":"Reading","level":"Good","message":"-"}]}"""
        val noAdvice = answering("/wp-json/inewera/v1/student-progress", 200, json) {
            dashboard("sara").also { waitUntil { it.findViewById<RecyclerView>(R.id.rvSkills).adapter?.itemCount == 1 } }
        }
        noAdvice.findViewById<View>(R.id.llProgressHeader).performClick()
        // Waits for the one skill row to be laid out after the expand, which shows it binds
        // without its advice.
        waitUntil(clockStepMs = 20) { noAdvice.findViewById<RecyclerView>(R.id.rvSkills).childCount == 1 }
    }

    @Test
    fun myScoresCardShowsTodaysEntryWithItsTotals() {
        // Today's key is taken from the app's JalaliDate, so it matches what the card compares
        // against.
        val today = JalaliDate.today().key
        val teacher = StandIn.signIn("maryam").token
        runBlocking {
            for (classId in listOf(101L, 95L)) {
                // Student 11 is scored today in both classes with skills 1, 0.75, 0.5 and 0.25.
                ApiClient.saveDailyScores(teacher, classId, today, listOf(DailyScoreItem(11, 1.0, 0.75, 0.5, 0.25)))
            }
        }
        // Another test may have scored class 101 first: the card shows what the server holds.
        val shown = runBlocking { ApiClient.fetchDailyScores(teacher, 101, today) }!!.single { it.studentId == 11L }
        val main = dashboard("sara")
        waitUntil { main.shown(R.id.layoutDailyScoreCard) }

        // Both classes have an entry today. The card names class 101 with the date in slashes and
        // adds (+1) for the other entry.
        assertEquals("Everybody Up Ch 3-4 • ${today.replace('-', '/')} (+1)", main.text(R.id.tvDailyScoreDate))
        val skills = listOf(shown.reading, shown.listening, shown.writing, shown.speaking).map { it ?: 0.0 }
        // The head shows the four skills summed, with a missing skill counted as 0, formatted by
        // fmtScore and shown out of 4.
        assertEquals("${JalaliDate.fmtScore(skills.sum())} از 4", main.text(R.id.tvDailyScoreHead))
        assertEquals(skills.map { JalaliDate.fmtScore(it) }, listOf(R.id.tvDailyR, R.id.tvDailyL, R.id.tvDailyW, R.id.tvDailyS).map { main.text(it) })
    }

    @Test
    fun myScoresCardTakesTheLatestWithoutTodayAndHidesWhenTheScoresFail() {
        val path = "/wp-json/inewera/v1/my-daily-scores"
        // Neither entry is from today, so the card falls back to the latest one by date.
        val older = """{"class_title":"A","date":"1403-08-05","reading":1,"listening":1,"writing":1,"speaking":1}"""
        val newer = """{"class_title":"B","date":"1403-08-07","reading":0.5,"listening":0.5,"writing":0.5,"speaking":0.5}"""
        answering(path, 200, "[$older,$newer]") {
            val main = dashboard("sara")
            waitUntil { main.shown(R.id.layoutDailyScoreCard) }
            assertEquals("B • 1403/08/07", main.text(R.id.tvDailyScoreDate))
            // Four skills of 0.5 sum to 2, which fmtScore shows as "2" with no fraction.
            assertEquals("2 از 4", main.text(R.id.tvDailyScoreHead))
        }
        answering(path, 500, "{}") {
            val main = dashboard("sara")
            // A failed fetch moves the view model to Hidden, and the card stays hidden.
            waitUntil { ViewModelProvider(main)[DashboardViewModel::class.java].myScores.value == MyScoresUi.Hidden }
            assertFalse(main.shown(R.id.layoutDailyScoreCard))
        }
    }

    @Test
    fun staffDashboardCountsClassesUnreadMessagesAndNotices() {
        val token = StandIn.signIn("maryam").token
        // A received message is stored in class 101, so the unread counter has exactly one row to
        // count.
        val teacherNotices = runBlocking {
            AppDatabase.get(app).chatDao()
                .insert(ChatEntity(9001, 101, 11, "سارا", "student", "دانش‌آموز", "سلام", "10:00", "1403-08-05", false, false))
            ApiClient.fetchNotices(token)!!.size
        }
        // The teacher is already signed in, so the activity is built directly.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("پنل مدیریت کلاس\u200cهای شما", main.text(R.id.tvUserSubMessage))
        // The student-only progress card and score card are hidden for staff.
        assertFalse(main.shown(R.id.cardProgressChart) || main.shown(R.id.layoutDailyScoreCard))
        waitUntil { main.text(R.id.tvTeacherNoticesCount) != "0" }
        // The teacher also has ended class 95, but the classes counter shows 1, with one unread
        // message.
        assertEquals(listOf("1", "1", "$teacherNotices"),
            listOf(R.id.tvTeacherClassesCount, R.id.tvTeacherUnreadCount, R.id.tvTeacherNoticesCount).map { main.text(it) })

        val manager = dashboard("reza")
        assertEquals("پنل مدیریت — همه کلاس\u200cها و اهداف", manager.text(R.id.tvUserSubMessage))
    }

    @Test
    fun goalsCardOpensTheGoalsScreenForALevelOrAnActiveClass() {
        dashboard("reza").findViewById<View>(R.id.cardTeacherGoals).performClick()
        val levels = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.llGoalsClassList)
        // The manager's dialog lists one entry per level in ALL_GOALS.
        assertEquals(TeacherGoals.ALL_GOALS.size, levels.childCount)
        levels.getChildAt(2).performClick()
        val level = shadowOf(app).nextStartedActivity
        assertEquals(TeacherGoalsActivity::class.java.name, level.component!!.className)
        // The third entry opens its level's asset and title directly, without a class.
        assertEquals("goals/eu34.html" to "Everybody Up Ch 3-4", level.getStringExtra("goal_asset") to level.getStringExtra("goal_title"))

        val teacher = dashboard("maryam")
        // The teacher's dialog appears only after the classes load, so the test keeps the previous
        // dialog and waits for a new one.
        val before = ShadowDialog.getLatestDialog()
        teacher.findViewById<View>(R.id.cardTeacherGoals).performClick()
        waitUntil { ShadowDialog.getLatestDialog() !== before }
        val classes = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.llGoalsClassList)
        assertEquals(1, classes.childCount) // class 95 has ended
        classes.getChildAt(0).performClick()
        val klass = shadowOf(app).nextStartedActivity
        assertEquals(TeacherGoalsActivity::class.java.name, klass.component!!.className)
        assertEquals(101L, klass.getLongExtra("class_id", -1))
        // A class entry passes its id, title and status instead of an asset.
        assertEquals("Everybody Up Ch 3-4" to "در حال برگزاری", klass.getStringExtra("class_title") to klass.getStringExtra("class_status"))
    }

    @Test
    fun bannersOpenTheLibraryAndShowTheDictionarysState() {
        val main = dashboard("sara")
        main.findViewById<View>(R.id.cardLibraryBanner).performClick()
        assertEquals(LibraryActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // Without the database file, the banner shows its size prompt, the gray overlay and the
        // download button.
        assertEquals("Tap to download • 12.6MB", main.text(R.id.tvBannerStatus))
        assertTrue(main.shown(R.id.viewBannerGrayOverlay) && main.shown(R.id.btnBannerDownload))
        main.findViewById<View>(R.id.cardDictionaryBanner).performClick()
        assertEquals("ابتدا دانلود را بزنید", ShadowToast.getTextOfLatestToast())
        // Tapping the banner before the download only shows a toast and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        // Writes a 2 shl 20 = 2 097 152 byte file at the database path. A freshly opened dashboard
        // then treats the dictionary as ready.
        File(app.filesDir, "wordnet/wordnet.db").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(2 shl 20))
        val ready = dashboard("sara")
        assertFalse(ready.shown(R.id.viewBannerGrayOverlay) || ready.shown(R.id.btnBannerDownload) || ready.shown(R.id.tvBannerStatus))
        ready.findViewById<View>(R.id.cardDictionaryBanner).performClick()
        // The dictionary screen is identified by its class name string.
        assertEquals("com.mivira.app.dictionary.DictionaryActivity", shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun logoutFromTheDashboardOrHomeClearsTheSessionAndReturnsToLogin() {
        val main = dashboard("sara")
        main.findViewById<View>(R.id.btnDashboardLogout).performClick()
        // Logout clears the token, opens the login screen and finishes the activity.
        assertFalse(TokenManager(app).isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)

        val home = dashboard("maryam")
        // Swaps in HomeFragment so the test can reach its own logout button.
        home.supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, HomeFragment.newInstance(4)).commitNow()
        // The role badge uses the teacher role's Persian title.
        assertEquals("نقش: ${UserRole.TEACHER.titleFa}", home.text(R.id.tvRoleBadge))
        home.findViewById<View>(R.id.btnLogout).performClick()
        assertFalse(TokenManager(app).isLoggedIn())
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(home.isFinishing)
    }
}
