package com.mivira.app

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import com.mivira.app.books.BookServer
import com.mivira.app.books.BookStore
import com.mivira.app.ui.game.StageVictoryDialog
import com.mivira.app.utils.AppLog
import com.mivira.app.utils.Immersive
import java.io.File

class BookPlayerActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private var bookServer: BookServer? = null
    private var customView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        Immersive.apply(this)

        // If either extra is missing, the activity finishes and return leaves onCreate, so no file
        // or server work runs.
        val bookId = intent.getStringExtra("book_id") ?: run { finish(); return }
        val bookDir = intent.getStringExtra("book_dir") ?: run { finish(); return }
        val dir = File(bookDir)
        if (!File(dir, "manifest.json").exists()) {
            Toast.makeText(this, "فایل‌های کتاب یافت نشد", Toast.LENGTH_SHORT).show(); finish(); return
        }
        if (!BookStore(this).isOwned(bookId)) {
            Toast.makeText(this, "این کتاب روی این گوشی فعال نیست", Toast.LENGTH_SHORT).show(); finish(); return
        }

        // copy player template files from assets into bookDir
        try {
            // The templates are overwritten on every open, so each launch serves the bundled
            // player files beside the book's own content. Any failure while copying aborts the
            // launch.
            listOf("player.html", "player.css", "player.js").forEach { f ->
                assets.open("bookplayer/$f").use { i -> File(dir, f).outputStream().use { o -> i.copyTo(o) } }
            }
        } catch (e: Exception) {
            AppLog.e("BookPlayer", "template copy error", e)
            Toast.makeText(this, "خطا در آماده‌سازی پلیر", Toast.LENGTH_SHORT).show(); finish(); return
        }

        // start local server; start() returns the port it listens on
        val server = BookServer(dir)
        // The try expression yields the port, or on failure logs, shows a toast and finishes.
        // bookServer is assigned only after start succeeded, so onDestroy has a server to stop
        // only when one was started.
        val port = try { server.start() } catch (e: Exception) {
            AppLog.e("BookPlayer", "server start error", e)
            Toast.makeText(this, "خطا در اجرای پلیر", Toast.LENGTH_SHORT).show(); finish(); return
        }
        bookServer = server

        webView = WebView(this).apply {
            setBackgroundColor(Color.parseColor("#090d16"))
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        setContentView(webView)

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            allowUniversalAccessFromFileURLs = true
            mediaPlaybackRequiresUserGesture = false
            builtInZoomControls = false
            displayZoomControls = false
            loadWithOverviewMode = true
            useWideViewPort = true
            cacheMode = WebSettings.LOAD_NO_CACHE
        }

        // A plain WebViewClient keeps navigation inside this WebView, which gives the back handler
        // a page history to check with canGoBack.
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(m: ConsoleMessage): Boolean {
                // Returning true marks the message handled after it is forwarded to AppLog with
                // its line number.
                AppLog.e("BookPlayerJS", "${m.message()} @${m.lineNumber()}"); return true
            }
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                // Only one custom view, such as fullscreen video, is shown at a time. A second
                // request is declined at once through its callback.
                if (customView != null) { callback.onCustomViewHidden(); return }
                customView = view
                (window.decorView as ViewGroup).addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
            override fun onHideCustomView() {
                // customView is cleared after removal so that the back handler and the next
                // onShowCustomView see no overlay.
                customView?.let { (window.decorView as ViewGroup).removeView(it) }
                customView = null
            }
        }
        // BookBridge is an inner class, so its methods read this activity's intent and
        // preferences. Bridge calls do not arrive on the main thread, which is why the UI work
        // below goes through runOnUiThread.
        webView.addJavascriptInterface(BookBridge(), "BookBridge")
        // The victory dialog's next-level button, also from a dialog rebuilt after recreation.
        supportFragmentManager.setFragmentResultListener(StageVictoryDialog.REQUEST_NEXT_LEVEL, this) { _, result ->
            webView.evaluateJavascript("window.onNextLevel && onNextLevel(${result.getInt(StageVictoryDialog.ARG_NEXT_LEVEL)})", null)
        }
        webView.loadUrl("http://127.0.0.1:$port/player.html")

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back first closes an open fullscreen view, then steps back through page history,
                // and finishes the activity only when there is no history left.
                if (customView != null) { webView.webChromeClient?.onHideCustomView(); return }
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })
    }

    private fun prefs(): SharedPreferences = getSharedPreferences("books", MODE_PRIVATE)

    inner class BookBridge {
        private val bookId get() = intent.getStringExtra("book_id") ?: ""
        private val bookDir get() = ""

        @JavascriptInterface fun bookId() = bookId
        @JavascriptInterface fun bookTitle() = intent.getStringExtra("book_title")?.takeIf { it.isNotBlank() } ?: bookId
        @JavascriptInterface fun bookDir() = bookDir
        // Pages are stored per book under last_page_ plus the book id, and a book with no saved
        // page starts at 1. For example, savePage(7) for id abc stores last_page_abc = 7, and the
        // next startPage returns 7.
        @JavascriptInterface fun startPage(): Int = prefs().getInt("last_page_$bookId", 1)
        @JavascriptInterface fun savePage(n: Int) { prefs().edit().putInt("last_page_$bookId", n).apply() }
        // Returns null instead of throwing when the extra is missing, the file is absent or
        // reading fails, so page script must handle a null manifest.
        @JavascriptInterface fun manifestJson(): String? {
            return try {
                val f = File(intent.getStringExtra("book_dir") ?: return null, "manifest.json")
                if (f.exists()) f.readText() else null
            } catch (e: Exception) { null }
        }
        @JavascriptInterface fun close() { runOnUiThread { finish() } }
        /** A book page calls this when a stage is cleared; the next-level button calls the page's onNextLevel. */
        @JavascriptInterface fun showVictory(nextLevel: Int, stars: Int, message: String?) {
            runOnUiThread {
                StageVictoryDialog.show(supportFragmentManager, nextLevel, stars, message)
            }
        }
    }

    override fun onResume() { super.onResume(); Immersive.onResume(this) }
    override fun onWindowFocusChanged(hasFocus: Boolean) { super.onWindowFocusChanged(hasFocus); Immersive.onFocusChanged(this, hasFocus) }
    /**
     * Each call is wrapped separately so one failure cannot skip the other. This also covers early
     * exits from onCreate, where webView was never assigned and touching it throws.
     */
    override fun onDestroy() { try { bookServer?.stop() } catch (_: Exception) {}; try { webView.destroy() } catch (_: Exception) {}; super.onDestroy() }
}
