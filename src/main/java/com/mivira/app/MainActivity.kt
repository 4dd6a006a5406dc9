/*
 * Hosts the app's main shell. It sets up edge-to-edge and immersive mode, applies system-bar
 * insets, then checks the login state and either hands off to the login screen or builds the
 * four-item curved bottom bar. Taps on the bar, the "open_tab" extra at launch and later intents
 * all go through switchTab, which swaps a new fragment into the container. Each logged-in start
 * also enqueues a uniquely named periodic worker, which KEEP leaves alone if it is already
 * scheduled.
 */
package com.mivira.app

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.mivira.app.databinding.ActivityMainBinding
import com.mivira.app.ui.courses.CoursesFragment
import com.mivira.app.ui.dashboard.DashboardFragment
import com.mivira.app.ui.home.HomeFragment
import com.mivira.app.ui.messenger.MessengerFragment
import com.mivira.app.ui.notifications.NotificationsFragment
import com.mivira.app.utils.AppLog
import com.mivira.app.utils.Immersive
import com.mivira.app.views.CurvedBottomNavView
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Created in onCreate after setContentView and read by switchTab for the user role, so no tab
     * can be switched before onCreate has set it.
     */
    private lateinit var tokenManager: TokenManager

    override fun onCreate(savedInstanceState: Bundle?) {
        // Draw behind system bars (status/nav)
        enableEdgeToEdge()

        super.onCreate(savedInstanceState)
        Immersive.apply(this)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Top of the content below status bar / cutout, bottom nav above the navigation bar
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
            // The larger of the two keeps content clear of a notch taller than the status bar: a
            // status bar of 24 px and a cutout of 40 px give a top padding of 40.
            val topPad = maxOf(bars.top, cutout.top)
            // Only the top padding changes; the other sides are read back from the view, so
            // repeated inset passes don't add up.
            binding.fragmentContainer.setPadding(
                binding.fragmentContainer.paddingLeft,
                topPad,
                binding.fragmentContainer.paddingRight,
                binding.fragmentContainer.paddingBottom
            )
            // ناوبار تحتانی: فاصله پایین برابر ناوبار سیستم
            (binding.curvedNavBar.layoutParams as FrameLayout.LayoutParams).apply {
                // Reassigning layoutParams below requests a new layout, so the changed margin
                // takes effect.
                bottomMargin = navBars.bottom
            }.also { binding.curvedNavBar.layoutParams = it }
            // Returning the insets as received passes them on unchanged.
            insets
        }

        tokenManager = TokenManager(this)

        // A non-blank stored token with isLoggedIn false counts as an expired session and is
        // cleared; with no token there is nothing to clear, and both cases go to login.
        if (!tokenManager.isLoggedIn()) {
            // This session ended (token expired) → wipe stale data.
            if (!tokenManager.getToken().isNullOrBlank()) {
                AppLog.w("MainActivity", "token expired, clearing session")
                tokenManager.clearSession()
            }
            goToLogin()
            // Returning here skips the bottom bar and the worker scheduling for a logged-out user.
            return
        }

        setupCurvedBottomNavigation()
        scheduleNotificationWorker()

        // Deep-link: the "open_tab" extra selects the initial tab
        val openTab = intent.getIntExtra("open_tab", -1)
        // Any value outside 0..3, including the default -1 when the extra is absent, falls back to
        // tab 0.
        if (openTab in 0..3) {
            // Set the correct tab content AND synchronise the bar indicator.
            switchTab(openTab)
            // Posting delays the indicator update until after this onCreate pass; onNewIntent
            // calls selectTab directly on a bar that is already shown.
            binding.curvedNavBar.post { binding.curvedNavBar.selectTab(openTab, animate = false) }
        } else {
            switchTab(0)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val openTab = intent.getIntExtra("open_tab", -1)
        // An invalid or missing extra leaves the current tab as it is.
        if (openTab in 0..3) {
            switchTab(openTab)
            binding.curvedNavBar.selectTab(openTab, animate = false)
        }
    }

    override fun onResume() {
        super.onResume()
        Immersive.onResume(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }

    private fun setupCurvedBottomNavigation() {
        val items = listOf(
            CurvedBottomNavView.NavItem("خانه", R.drawable.ic_dashboard),
            CurvedBottomNavView.NavItem("دوره‌ها", R.drawable.ic_courses),
            CurvedBottomNavView.NavItem("پیام‌رسان", R.drawable.ic_messenger),
            CurvedBottomNavView.NavItem("اعلان", R.drawable.ic_notification)
        )
        // The bar starts on index 0, and every selection calls back into switchTab with the chosen
        // index.
        binding.curvedNavBar.setItems(items, 0) { index -> switchTab(index) }
    }

    private fun switchTab(tabIndex: Int) {
        // Both branches map 0 to 3 the same way, and any other index gets a HomeFragment built
        // from that index.
        if (tokenManager.getUserRole().isStaff()) {
            when (tabIndex) {
                0 -> replaceFragment(DashboardFragment())   // داشبورد
                1 -> replaceFragment(CoursesFragment())
                2 -> replaceFragment(MessengerFragment())
                3 -> replaceFragment(NotificationsFragment())
                else -> replaceFragment(HomeFragment.newInstance(tabIndex))
            }
        } else {
            // Student: same tab mapping.
            replaceFragment(
                when (tabIndex) {
                    0 -> DashboardFragment()
                    1 -> CoursesFragment()
                    2 -> MessengerFragment()
                    3 -> NotificationsFragment()
                    else -> HomeFragment.newInstance(tabIndex)
                }
            )
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        // A new fragment instance replaces the old one on every switch, so tab state is not kept,
        // and commit applies the change asynchronously.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commit()
    }

    private fun scheduleNotificationWorker() {
        // Periodic background check for chat notifications, every 15 minutes.
        val work = PeriodicWorkRequest.Builder(
            NotificationWorker::class.java, 15, TimeUnit.MINUTES
        ).build()
        // The unique name with KEEP means repeated launches don't restart the 15-minute period of
        // a worker that already exists.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "chat_notifications",
            ExistingPeriodicWorkPolicy.KEEP,
            work
        )
    }

    private fun goToLogin() {
        startActivity(Intent(this, LoginActivity::class.java))
        // Finishing removes this activity, so Back from the login screen does not return here.
        finish()
    }
}
