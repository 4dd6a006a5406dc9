/*
 * Drives the app's startup path through real activities under Robolectric: crash capture and log
 * sharing, the onboarding pager and its notification permission prompt, login and its errors, the
 * three seeded roles switching the bottom bar's four tabs, opening a tab by intent extra, and
 * ending a session whose token is about to expire. freshAppSingletons() runs before each test.
 * Where the app went next is read by draining the shadow application's started-activity queue.
 * Helpers are extensions on the activities, so each test reads as a series of user steps. The main
 * looper is idled after any action whose effect is posted rather than run at once.
 */
package com.mivira.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.mivira.app.ui.courses.CoursesFragment
import com.mivira.app.ui.dashboard.DashboardFragment
import com.mivira.app.ui.messenger.MessengerFragment
import com.mivira.app.ui.notifications.NotificationsFragment
import com.mivira.app.utils.AppLog
import com.mivira.app.views.CurvedBottomNavView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Issue 5's jobs through the app's own screens, from the launcher to the four tabs, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class StartJobsTest {

    /**
     * Each test instance gets the school server; its tokenFor mints the near-expiry token used in
     * the last test.
     */
    private val server = StandIn.school()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Runs before every test, so each test starts only from the state it sets up itself.
     */
    @Before
    fun freshApp() = freshAppSingletons()

    /** The screen the app handed on to last (started activities without a component are the system's). */
    private fun nextScreen(): String? =
        generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component != null }?.component?.className

    /**
     * The view type is inferred at the call site, for example view<EditText>(id), so no casts are
     * needed.
     */
    private fun <T : View> Activity.view(id: Int): T = findViewById(id)

    /**
     * Fails unless the last request asked for POST_NOTIFICATIONS alone. It then answers with one
     * result per requested permission, as the system would.
     */
    private fun Activity.answerPermission(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // Idling lets whatever the permission callback posted, such as the hand-off to login,
        // actually run.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Only fills in and clicks. The server check runs asynchronously, so callers wait with
     * waitUntil before reading the outcome.
     */
    private fun LoginActivity.submit(username: String, password: String) {
        view<EditText>(R.id.etUsername).setText(username)
        view<EditText>(R.id.etPassword).setText(password)
        view<View>(R.id.btnLogin).performClick()
    }

    /**
     * Yields null while the error view is hidden, so assertions can tell "no error shown" apart
     * from an empty message.
     */
    private val LoginActivity.error get() = view<TextView>(R.id.tvError).run { if (isShown) text.toString() else null }

    /**
     * The class of the fragment now in fragmentContainer, or null if none has been committed yet.
     */
    private val AppCompatActivity.tab get() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.javaClass

    /**
     * Reads the bar's private selectedIndex by reflection. This checks the slot the bar itself
     * highlights, separately from the fragment shown.
     */
    private val CurvedBottomNavView.mark
        get() = CurvedBottomNavView::class.java.getDeclaredField("selectedIndex").apply { isAccessible = true }.getInt(this)

    /** Taps the bar's [index]th slot as a finger would; the bar runs right to left. */
    private fun CurvedBottomNavView.tap(index: Int) {
        // Slots are mirrored because the bar runs right to left. Each slot is width/4 wide, and
        // the +0.5 aims at its centre. For width 400 and index 1: 100 × (3 − 1 + 0.5) = 250.
        val x = width / 4f * (3 - index + 0.5f)
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            // A down and an up at the same point, 5 px above the bottom edge, so both land inside
            // the bar as one tap.
            dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, height - 5f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun appStartKeepsTheLastCrashAndTheLogSharesIt() {
        // The activity serves as the Context for AppLog.share below.
        val screen = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        // The crash is thrown on its own thread and joined, so the uncaught exception has been
        // handled before the file is read.
        Thread { throw IllegalStateException("crash for the log") }.apply { start(); join() }
        assertTrue(File(app.filesDir, "crash-last.txt").readText().contains("IllegalStateException: crash for the log"))

        AppLog.share(screen)
        // share starts a chooser, and the log text sits in EXTRA_TEXT of the intent wrapped inside
        // it.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("--- last crash ---") && text.contains("crash for the log"))
        // Besides the crash section, the shared text must hold the app's startup log line with its
        // version.
        assertTrue(text, text.contains("I/MiviRa/App: started v1.0.1(2)"))
    }

    @Test
    fun onboardingTurnsThreePagesThenOpensLoginWhateverThePermissionAnswerAndOnlyOnce() {
        val first = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val next = first.view<Button>(R.id.btnNext)
        // The pager has three pages, and the button label changes on the last one.
        assertEquals(3, first.view<ViewPager2>(R.id.viewPager).adapter!!.itemCount)
        assertEquals("بعدی", next.text)
        // Two clicks move from page 0 to page 2, the last.
        next.performClick()
        next.performClick()
        assertEquals(2, first.view<ViewPager2>(R.id.viewPager).currentItem)
        assertEquals("شروع کنید", next.text)
        // A click on the last page saves the onboarding flag in AppPrefs and asks for the
        // notification permission before moving on.
        next.performClick()
        assertTrue(app.getSharedPreferences("AppPrefs", 0).getBoolean("isOnboardingCompleted", false))
        // Denying still leads to login.
        first.answerPermission(granted = false)
        assertEquals(LoginActivity::class.java.name, nextScreen())

        // Clearing the flag makes onboarding show again, so the skip button can be tested.
        app.getSharedPreferences("AppPrefs", 0).edit().clear().commit()
        val skipped = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        skipped.view<View>(R.id.btnSkip).performClick()
        skipped.answerPermission(granted = true)
        assertEquals(LoginActivity::class.java.name, nextScreen())

        // The flag is set again by now, so a new onboarding screen finishes at once and forwards
        // to login without showing its pages.
        val returning = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        assertTrue(returning.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextScreen())
    }

    @Test
    fun loginNeedsBothFieldsShowsTheServersMessageAndTheExpiredReasonAndLetsALoggedInUserOn() {
        // The "reason" extra makes login show the expired-session message as soon as it opens.
        val expired = Intent(app, LoginActivity::class.java).putExtra("reason", "session_expired")
        val login = Robolectric.buildActivity(LoginActivity::class.java, expired).setup().get()
        assertEquals("نشست شما منقضی شده است. لطفاً دوباره وارد شوید.", login.error)

        // An empty password is caught without a request, so the message is there at once, with no
        // waiting.
        login.submit("sara", "")
        assertEquals("لطفاً هر دو فیلد را پر کنید.", login.error)
        login.submit("sara", "wrong")
        // The wrong password is only rejected by the server, so the test waits for the reply.
        // Afterwards no token may be stored.
        waitUntil { login.error != null }
        assertEquals("خطا: رمز عبوری که برای نام کاربری sara وارد کردید اشتباه است.", login.error)
        assertNull(TokenManager(app).getToken())

        // signIn stores a session beforehand, so a new login screen finishes itself and forwards
        // to MainActivity.
        StandIn.signIn("ali")
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertEquals(MainActivity::class.java.name, nextScreen())
    }

    @Test
    fun eachSeededRoleLogsInAndSwitchesTheFourTabs() {
        val tabs = listOf(DashboardFragment::class.java, CoursesFragment::class.java,
            MessengerFragment::class.java, NotificationsFragment::class.java)
        // Each seeded user's password is "<user>-pass". The role TokenManager stores must match
        // the one paired with the user here.
        for ((user, role) in listOf("sara" to UserRole.STUDENT, "maryam" to UserRole.TEACHER, "reza" to UserRole.MANAGER)) {
            val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
            login.submit(user, "$user-pass")
            waitUntil { login.isFinishing }
            assertEquals(user, role, TokenManager(app).getUserRole())
            assertEquals(MainActivity::class.java.name, nextScreen())

            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Idling commits the initial fragment transaction, so the dashboard is in place before
            // it is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(tabs[0], main.tab)
            val bar = main.view<CurvedBottomNavView>(R.id.curvedNavBar)
            // The order 1, 2, 3, 0 visits every tab and comes back to the dashboard. After each
            // tap both the fragment and the highlighted slot are checked.
            for (index in listOf(1, 2, 3, 0)) {
                bar.tap(index)
                assertEquals(user, tabs[index], main.tab)
                assertEquals(index, bar.mark)
            }
            // The session is cleared so the next user's login screen does not forward straight to
            // MainActivity.
            TokenManager(app).clearSession()
        }
    }

    @Test
    fun mainScreenOpensTheNamedTabAlsoWhenOpenAndSchedulesTheChatNotifications() {
        StandIn.signIn("ali")
        // open_tab 2 asks for the messenger tab at launch.
        val intent = Intent(app, MainActivity::class.java).putExtra("open_tab", 2)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val bar = controller.get().view<CurvedBottomNavView>(R.id.curvedNavBar)
        assertEquals(MessengerFragment::class.java, controller.get().tab)
        assertEquals(2, bar.mark)

        // newIntent delivers a second intent to the running activity. The same bar instance must
        // then move to slot 3, which proves the extra is handled for an open screen too.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("open_tab", 3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NotificationsFragment::class.java, controller.get().tab)
        assertEquals(3, bar.mark)

        // single() fails unless exactly one unique work named "chat_notifications" exists, and it
        // must be enqueued.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("chat_notifications").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun aStoredTokenWithinTheLeewayOfItsExpiryEndsTheSessionAndReturnsToLogin() {
        val tokens = TokenManager(app)
        // The token expires in 30 seconds, within the leeway TokenManagerTest also checks.
        // MainActivity therefore treats it as expired, clears it and returns to login.
        tokens.saveSession(server.tokenFor("sara", System.currentTimeMillis() / 1000 + 30), "سارا رضایی", "sara", UserRole.STUDENT)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        assertEquals(LoginActivity::class.java.name, nextScreen())
        assertNull(tokens.getToken())
    }
}
