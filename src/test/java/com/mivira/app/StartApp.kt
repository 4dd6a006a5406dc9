package com.mivira.app

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.EditText
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Starts the app as a phone would, against the school server's stand-in, and shows where it ends up: the screen
 * goes to target/screen.png and its visible texts to the output. Not a test: its name matches none of Surefire's
 * patterns, so only `mvn -B test -Dtest=StartApp` runs it (README "Start the app").
 * With -Dstart.user=<username> it also passes onboarding and logs in as that seeded user (password <username>-pass).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class StartApp {

    private val app = RuntimeEnvironment.getApplication()
    private var shown: ActivityController<out Activity>? = null
    private val screen get() = shown!!.get()

    @Test
    fun start() {
        StandIn.school()
        // The system creates the manifest's content providers as the app starts (androidx.startup's sets up WorkManager).
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.forEach {
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        System.getProperty("start.user")?.let { user ->
            if (screen is OnboardingActivity) {
                screen.findViewById<View>(R.id.btnSkip).performClick()
                answerPermissionRequest()
            }
            if (screen is LoginActivity) {
                screen.findViewById<EditText>(R.id.etUsername).setText(user)
                screen.findViewById<EditText>(R.id.etPassword).setText("$user-pass")
                screen.findViewById<View>(R.id.btnLogin).performClick()
                settle()
            }
        }
        // Every window, dialogs too, drawn where it sits (uiAutomation.takeScreenshot() needs Java 21).
        val windows = WindowManagerGlobal.getInstance().run { viewRootNames.map { getRootView(it) } }.filter { it.isShown }
        val shot = screen.window.decorView.run { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888) }
        val canvas = Canvas(shot)
        for (window in windows) {
            val at = IntArray(2).also { window.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            window.draw(canvas)
            canvas.restore()
        }
        val png = File("target/screen.png")
        png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${screen.javaClass.simpleName}, picture: ${png.absolutePath}")
        windows.flatMap { texts(it) }.forEach { println("  $it") }
    }

    /** Starts [intent]'s activity, lets it settle and follows the screens it hands on to. */
    private fun open(intent: Intent) {
        // A screen that finished on handing on goes away, as on a phone.
        shown?.takeIf { it.get().isFinishing }?.pause()?.stop()?.destroy()
        shown = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup()
        settle()
    }

    /** Runs the main looper for a few seconds while network work finishes, then follows any screen started meanwhile. */
    private fun settle() {
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
        // Intents without a component are the system's own (the permission prompt).
        generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.component != null }?.let { open(it) }
    }

    /** The system's answer to the notification permission prompt: allowed. */
    private fun answerPermissionRequest() {
        val request = shadowOf(screen).lastRequestedPermission ?: return settle()
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size))
        settle()
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() } ?: view.hint?.toString())
        else -> emptyList()
    }
}
