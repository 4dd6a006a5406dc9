/*
 * Hosts the dictionary screen. It turns on edge-to-edge and Immersive mode, then shows one
 * DictionaryFragment in the container, and the back button closes the activity. Window insets are
 * applied by hand: the back button is pushed below the top bar and the container is padded above
 * the bottom bar. Immersive is also called on every resume and focus change.
 */
package com.mivira.app.dictionary

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.mivira.app.R
import com.mivira.app.utils.Immersive

class DictionaryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Immersive.apply(this)
        setContentView(R.layout.activity_dictionary)

        val root = findViewById<View>(R.id.dictionaryRoot)
        val backBtn = findViewById<View>(R.id.btnBack)
        val container = findViewById<View>(R.id.dictContainer)

        ViewCompat.setOnApplyWindowInsetsListener(root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val lp = backBtn.layoutParams as ViewGroup.MarginLayoutParams
            // The top margin is the top system-bar inset plus 8dp in pixels, so a 24px bar at
            // density 2.75 gives 24 + 22 = 46px.
            lp.topMargin = bars.top + (8 * resources.displayMetrics.density).toInt()
            backBtn.layoutParams = lp
            // Only the bottom padding changes, so the layout's other paddings stay as they are.
            container.setPadding(container.paddingLeft, container.paddingTop, container.paddingRight, bars.bottom)
            // Insets are returned unconsumed, so child views still receive them.
            insets
        }

        backBtn.setOnClickListener { finish() }

        // Runs only on first creation, because after recreation the fragment manager restores the
        // existing fragment and replacing it would start over.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.dictContainer, DictionaryFragment())
                .commit()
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
}
