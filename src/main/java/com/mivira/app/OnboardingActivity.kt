/*
 * Runs a one-time, three-page intro and then opens LoginActivity. A flag in the "AppPrefs"
 * preferences controls whether the intro shows at all. Once the flag is set, onCreate forwards
 * straight away. Next moves through the pages and completes on the last one, while Skip completes
 * from any page. Completing stores the flag and then may ask for notification permission, so every
 * path ends in navigateToNextScreen.
 */
package com.mivira.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.viewpager2.widget.ViewPager2
import com.mivira.app.utils.Immersive

class OnboardingActivity : AppCompatActivity() {

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires.
     * The grant result is ignored, so the user moves on whether permission was granted or denied.
     */
    private val requestPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        navigateToNextScreen()
    }

    private lateinit var viewPager: ViewPager2
    lateinit var btnNext: Button
    private lateinit var btnSkip: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Immersive.apply(this)

        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // Returning users go straight to the next screen. The return stops onCreate before
        // setContentView, so in that case the views and lateinit fields below are never set.
        if (prefs.getBoolean("isOnboardingCompleted", false)) {
            navigateToNextScreen()
            return
        }

        setContentView(R.layout.activity_onboarding)

        // Apply window insets for edge-to-edge layout
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.onboardingRoot)) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // With edge-to-edge drawing the content lies under the system bars. The status bar
            // height becomes the pager's top padding, and its other paddings are kept.
            findViewById<View>(R.id.viewPager).setPadding(
                findViewById<View>(R.id.viewPager).paddingLeft,
                systemBars.top,
                findViewById<View>(R.id.viewPager).paddingRight,
                findViewById<View>(R.id.viewPager).paddingBottom
            )
            // Likewise, the navigation bar height becomes the bottom padding of the button row,
            // which keeps the buttons above it.
            findViewById<View>(R.id.layoutBottom).setPadding(
                findViewById<View>(R.id.layoutBottom).paddingLeft,
                findViewById<View>(R.id.layoutBottom).paddingTop,
                findViewById<View>(R.id.layoutBottom).paddingRight,
                systemBars.bottom
            )
            insets
        }

        viewPager = findViewById(R.id.viewPager)
        btnNext = findViewById(R.id.btnNext)
        btnSkip = findViewById(R.id.btnSkip)

        val onboardingItems = listOf(
            OnboardingItem(
                R.drawable.ic_launcher_foreground,
                "به اپلیکیشن New Era خوش آمدید",
                "تجربه‌ای نوین و سریع برای مدیریت کارهای روزمره شما."
            ),
            OnboardingItem(
                R.drawable.ic_launcher_foreground,
                "امکانات هوشمند و پیشرفته",
                "دسترسی سریع به ابزارها و گزارش‌های دقیق در هر زمان."
            ),
            OnboardingItem(
                R.drawable.ic_launcher_foreground,
                "ارسال اعلانات هوشمند",
                "برای اطلاع از آخرین به‌روزرسانی‌ها و رویدادهای مهم، اعلانات را فعال کنید."
            )
        )

        viewPager.adapter = OnboardingAdapter(onboardingItems)

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // With three items, position 2 shows the start label and positions 0 and 1 show
                // the next label.
                if (position == onboardingItems.size - 1) {
                    btnNext.text = "شروع کنید"
                } else {
                    btnNext.text = "بعدی"
                }
            }
        })

        btnNext.setOnClickListener {
            // With three items, a tap on page 0 or 1 moves forward one page, and a tap on page 2
            // completes onboarding.
            if (viewPager.currentItem < onboardingItems.size - 1) {
                viewPager.currentItem += 1
            } else {
                completeOnboarding()
            }
        }

        btnSkip.setOnClickListener { completeOnboarding() }
    }

    private fun completeOnboarding() {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so later reads of the flag see true.
        getSharedPreferences("AppPrefs", MODE_PRIVATE)
            .edit()
            .putBoolean("isOnboardingCompleted", true)
            .apply()
        checkAndRequestNotificationPermission()
    }

    private fun checkAndRequestNotificationPermission() {
        // The runtime notification permission exists only from Android 13 (TIRAMISU). Older
        // versions navigate without asking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = Manifest.permission.POST_NOTIFICATIONS

            when {
                ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED -> {
                    navigateToNextScreen()
                }
                else -> {
                    // Navigation then happens in the launcher callback once the user answers.
                    requestPermissionLauncher.launch(permission)
                }
            }
        } else {
            navigateToNextScreen()
        }
    }

    private fun navigateToNextScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        startActivity(intent)
        // Finishing removes this activity from the back stack, so Back from the login screen does
        // not return here.
        finish()
    }

    override fun onResume() {
        super.onResume()
        Immersive.onResume(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }
}
