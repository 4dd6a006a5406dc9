/*
 * Shows a goals page for a class to staff in a WebView, reading the role stored by TokenManager
 * and the intent extras to choose the page. A goal_asset extra opens that asset directly, for
 * managers only. Otherwise the class needs a positive class_id and a status that
 * TeacherGoals.isActiveClass accepts, and its title is mapped to an asset by
 * TeacherGoals.resolveGoalAsset. When no asset is found, an empty-state text replaces the WebView.
 */
package com.mivira.app

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.mivira.app.utils.Immersive

class TeacherGoalsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // FLAG_SECURE is set before any content is shown, so the window is blocked from
        // screenshots and screen recording.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        Immersive.apply(this)
        setContentView(R.layout.activity_teacher_goals)

        // Any exception while reading the role becomes null, which the check below treats like a
        // non-staff role, so the screen closes.
        val role = runCatching { TokenManager(this).getUserRole() }.getOrNull()
        if (role == null || !role.isStaff()) {
            Toast.makeText(this, "فقط برای معلم‌ها", Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        // Direct path: an explicit asset is passed, no class id required.
        val directAsset = intent.getStringExtra("goal_asset")
        val directTitle = intent.getStringExtra("goal_title")
        // This branch runs before class_id is read, so an intent carrying goal_asset skips the
        // class id and status checks. A null directTitle leaves the title as "اهداف — " alone.
        if (directAsset != null) {
            // Managers only.
            if (role != UserRole.MANAGER) {
                Toast.makeText(this, "فقط برای مدیریت", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
            findViewById<TextView>(R.id.tvGoalsTitle).text =
                "اهداف — " + (directTitle ?: "")
            findViewById<View>(R.id.btnGoalsBack).setOnClickListener { finish() }
            val wv = findViewById<WebView>(R.id.wvGoals)
            val emptyTv = findViewById<TextView>(R.id.tvGoalsEmpty)
            configureStaticWebView(wv)
            emptyTv.visibility = View.GONE
            wv.visibility = View.VISIBLE
            wv.loadUrl("file:///android_asset/$directAsset")
            return
        }

        // A missing class_id falls back to -1, which the <= 0 check below rejects along with 0.
        val classId = intent.getLongExtra("class_id", -1L)
        val classTitle = intent.getStringExtra("class_title") ?: "کلاس"
        val classStatus = intent.getStringExtra("class_status")

        if (classId <= 0) {
            Toast.makeText(this, "کلاس نامعتبر است", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        // classStatus may be null here, and whether that passes is up to
        // TeacherGoals.isActiveClass.
        if (!TeacherGoals.isActiveClass(classStatus)) {
            Toast.makeText(
                this,
                "اهداف فقط برای کلاس‌های در حال برگزاری نمایش داده می‌شود",
                Toast.LENGTH_SHORT
            ).show()
            finish()
            return
        }

        findViewById<TextView>(R.id.tvGoalsTitle).text = "اهداف — $classTitle"
        findViewById<View>(R.id.btnGoalsBack).setOnClickListener { finish() }

        val asset = TeacherGoals.resolveGoalAsset(classTitle)
        val wv = findViewById<WebView>(R.id.wvGoals)
        val emptyTv = findViewById<TextView>(R.id.tvGoalsEmpty)
        configureStaticWebView(wv)

        if (asset != null) {
            emptyTv.visibility = View.GONE
            wv.visibility = View.VISIBLE
            wv.loadUrl("file:///android_asset/$asset")
        } else {
            wv.visibility = View.GONE
            emptyTv.visibility = View.VISIBLE
            emptyTv.text = "برای این سطح اهداف ثبت نشده است ($classTitle)"
        }
    }

    private fun configureStaticWebView(wv: WebView) {
        wv.settings.javaScriptEnabled = false
        wv.settings.allowFileAccess = true
        wv.setOnLongClickListener { true }
        wv.isHapticFeedbackEnabled = false
    }

    override fun onResume() {
        super.onResume()
        Immersive.onResume(this)
    }

    /**
     * Immersive mode is reapplied on resume and on each focus change.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }
}
