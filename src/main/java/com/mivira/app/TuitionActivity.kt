package com.mivira.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.mivira.app.utils.Immersive

/**
 * Student-only tuition screen.
 *
 * Shows the bank card number with a copy button so the student can pay
 * the tuition fee.
 *
 * Local-only. No API call.
 */
class TuitionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Immersive.apply(this)

        // Student-only guard: any other role, or an unreadable one, closes
        // immediately so the card number never shows.
        val role = runCatching { TokenManager(this).getUserRole() }.getOrDefault(UserRole.UNKNOWN)
        if (role != UserRole.STUDENT) {
            finish()
            return
        }

        // The layout is inflated only after the guard, so other roles never get the card view.
        setContentView(R.layout.activity_tuition)

        findViewById<View>(R.id.btnTuitionBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnCopyCard).setOnClickListener { copyCardNumber() }
    }

    private fun copyCardNumber() {
        // A clipboard failure shows an error toast instead of crashing.
        try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // "tuition_card" is only the clip label. The copied text is CARD_RAW as plain digits.
            val clip = ClipData.newPlainText("tuition_card", CARD_RAW)
            cm.setPrimaryClip(clip)
            Toast.makeText(this, "شماره کارت کپی شد", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "خطا در کپی", Toast.LENGTH_SHORT).show()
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

    companion object {
        /** Bank card number (plain digits for clipboard). */
        const val CARD_RAW = "0000000000000000"
    }
}
