package com.mivira.app.utils

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * True fullscreen, edge-to-edge.
 *
 * How it works:
 *   1. decorFitsSystemWindows(window, false)  → content can draw behind system bars
 *   2. setLayoutDirection(LTR) on the decor view.
 *   3. Hide status + nav bars via insetsController.hide() and set transient
 *      gestures behaviour (swipe-from-edge reveals them temporarily).
 *   4. Hide them again on every focus gain / resume in case the system reveals them.
 */
object Immersive {

    /** Apply to a top-level Activity window. */
    fun apply(activity: Activity) {
        try {
            // Forces left-to-right layout whatever the locale; a failure here doesn't stop the bar
            // hiding below.
            activity.window.decorView.layoutDirection = View.LAYOUT_DIRECTION_LTR
        } catch (_: Exception) {}
        activity.window.let { applyToWindow(it) }
    }

    /** Apply to a Dialog window (call from inside setOnShowListener). */
    fun applyToDialog(dialog: Dialog) {
        try {
            dialog.window?.decorView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
            // When the dialog has no window yet, nothing is applied.
            dialog.window?.let { applyToWindow(it) }
        } catch (_: Exception) {}
    }

    fun applyToWindow(window: Window) {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Display-cutout mode exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
        hide(window)
    }

    /** Round-trip helper for Activity.onWindowFocusChanged. */
    fun onFocusChanged(activity: Activity, hasFocus: Boolean) {
        // Only on focus gain; losing focus leaves the bars as they are.
        if (hasFocus) hide(activity.window)
    }

    /** Re-hides the system bars on resume. */
    fun onResume(activity: Activity) = hide(activity.window)

    private fun hide(window: Window) {
        try {
            val ic = WindowCompat.getInsetsController(window, window.decorView)
            ic.hide(WindowInsetsCompat.Type.systemBars())
            // With this behaviour, bars revealed by a swipe hide again on their own.
            ic.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } catch (_: Exception) {}
    }
}
