/*
 * Exercises book installation and the book player under Robolectric, end to end. Each install test
 * builds its own ZIP in memory and serves it from a loopback HttpServer on a free port. It then
 * hands BookInstaller an activation that points at that server, and afterwards checks what
 * BookStore holds in files and licence. The player tests launch BookPlayerActivity with an intent
 * carrying the book id and directory, then drive it through its WebView and the BookBridge
 * JavaScript interface. Every server that serve starts is kept in servers and stopped after the
 * test, and asked records every query string those servers received.
 */
package com.mivira.app

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.mivira.app.BooksFixture.tiles
import com.mivira.app.books.BookActivation
import com.mivira.app.books.BookInstaller
import com.mivira.app.books.BookInstaller.FailReason
import com.mivira.app.books.BookStore
import com.mivira.app.ui.game.StageVictoryDialog
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Installing and reading a book, behind the licence check: the activation and the ZIP are the test's own,
 * served from a server of the test's own; the school server's stand-in grants no book.
 */
@RunWith(RobolectricTestRunner::class)
class BookPlayerJobsTest {

    private val school = StandIn.school()
    private val app = RuntimeEnvironment.getApplication()
    private val store = BookStore(app)
    /**
     * Each server that serve starts is kept here so that stopServers can shut it down. Port 0
     * gives every server its own free port, so two servers in one test never clash.
     */
    private val servers = mutableListOf<HttpServer>()
    /**
     * Holds the query strings of requests to /book.zip, from all servers of the current test, in
     * the order they arrived.
     */
    private val asked = mutableListOf<String>()

    /**
     * stop(0) shuts each server down without waiting for exchanges still in progress.
     */
    @After
    fun stopServers() = servers.forEach { it.stop(0) }

    /**
     * Entry names go in exactly as given, so a name such as ../evil.txt is stored unchanged; the
     * path-escape case relies on that. Closing the ZipOutputStream through use writes the
     * archive's central directory before toByteArray reads the bytes.
     */
    private fun zip(vararg entries: Pair<String, String>): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
    }.toByteArray()

    /**
     * Produces lowercase hex, two digits per byte, 64 characters in all. The first test passes the
     * result uppercased and still expects Ok, so the installer must accept either case.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    /** Serves [zip] (or a 404 when null) and returns its URL. */
    private fun serve(zip: ByteArray?): String {
        // Port 0 lets the system choose a free port, which is read back through http.address.port
        // to build the URL.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/book.zip") { ex ->
            asked += ex.requestURI.query
            // A response length of -1 tells HttpServer that no body follows the 404 status.
            if (zip == null) ex.sendResponseHeaders(404, -1)
            else { ex.sendResponseHeaders(200, zip.size.toLong()); ex.responseBody.use { it.write(zip) } }
            ex.close()
        }
        http.start()
        servers += http
        return "http://127.0.0.1:${http.address.port}/book.zip"
    }

    /**
     * runBlocking holds the test thread until the suspending install finishes. The device id comes
     * from the same BookStore that the assertions read, so a successful install licenses this
     * device.
     */
    private fun install(act: BookActivation, onProgress: (String, Long, Long) -> Unit = { _, _, _ -> }) =
        runBlocking { BookInstaller(app).installFromActivation(act, store.deviceId(), onProgress) }

    /**
     * setup() takes the activity through create, start and resume. The intent carries the same
     * extras a launch from the library would need: the id, an empty title and the book directory.
     */
    private fun playerController(id: String) = Robolectric.buildActivity(
        BookPlayerActivity::class.java,
        Intent(app, BookPlayerActivity::class.java).putExtra("book_id", id).putExtra("book_title", "")
            .putExtra("book_dir", store.bookDir(id).path)
    ).setup()

    private fun player(id: String) = playerController(id).get()

    /**
     * Expects the WebView to be the first child of the content frame, which is where the player
     * puts it.
     */
    private fun BookPlayerActivity.webView() = findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

    /**
     * The Robolectric shadow returns the object the player registered under the name BookBridge.
     * Tests call its methods directly, as the page's script would.
     */
    private fun BookPlayerActivity.bridge() =
        shadowOf(webView()).getJavascriptInterface("BookBridge") as BookPlayerActivity.BookBridge

    @Test
    fun installFromActivationDownloadsVerifiesUnzipsAndLicensesTheBookForThisPhone() {
        val zip = zip("manifest.json" to BooksFixture.MANIFEST, "pages/1.jpg" to "page one")
        val phases = mutableListOf<String>()
        var total = 0L
        // The arguments are book id, title, download URL, token, exact byte size, uppercase hash
        // and licence version 3.
        val act = BookActivation("ch5", "Book 5", serve(zip), "dl-5", zip.size.toLong(), sha256(zip).uppercase(), 3)
        // Only the download phase's third argument is kept, as the expected total size.
        val result = install(act) { phase, _, t -> phases += phase; if (phase == "download") total = t }

        assertEquals(BookInstaller.InstallResult.Ok, result)
        // The installer requests the file exactly once and sends the token as the dl_token query
        // parameter.
        assertEquals(listOf("dl_token=dl-5"), asked)
        // distinct() allows a phase to be reported many times, but the phases must first appear in
        // this order.
        assertEquals(listOf("download", "verify", "install", "done"), phases.distinct())
        assertEquals(zip.size.toLong(), total)
        assertEquals("page one", File(store.bookDir("ch5"), "pages/1.jpg").readText())
        // The temporary download named books/.tmp_<id>.zip must be deleted once the book is
        // unpacked.
        assertFalse(File(app.filesDir, "books/.tmp_ch5.zip").exists())
        assertTrue(store.isOwned("ch5") && store.isDownloaded("ch5"))
        // The stored licence version equals the activation's last argument.
        assertEquals(3, store.getLicense("ch5")!!.version)
    }

    @Test
    fun eachFailedInstallCheckGivesItsReasonAndLeavesNeitherFilesNorLicence() {
        val good = zip("manifest.json" to BooksFixture.MANIFEST)
        val messages = mutableSetOf<String>()
        // Every case must fail, and must leave neither a licence nor a book directory behind. Its
        // message goes into a set, so the final count of five shows that the five reasons produce
        // five different messages.
        fun fail(act: BookActivation): FailReason {
            val r = install(act) as BookInstaller.InstallResult.Fail
            messages += BookInstaller.failMessage(r.reason, r.detail)
            assertFalse(store.isOwned(act.bookId))
            assertFalse(store.bookDir(act.bookId).exists())
            return r.reason
        }
        // The server answers 404, so the download itself fails.
        assertEquals(FailReason.DOWNLOAD, fail(BookActivation("b1", downloadUrl = serve(null))))
        // The declared size is one byte more than the served archive.
        assertEquals(FailReason.SIZE_MISMATCH, fail(BookActivation("b2", downloadUrl = serve(good), size = good.size + 1L)))
        // zip() with no entries gives an empty archive, whose hash differs from that of the served
        // one.
        assertEquals(FailReason.HASH_MISMATCH, fail(BookActivation("b3", downloadUrl = serve(good), sha256 = sha256(zip()))))
        // The second entry's name climbs out of the book directory. The install must fail at
        // unzip, and nothing may be written one level above.
        val slip = zip("manifest.json" to BooksFixture.MANIFEST, "../evil.txt" to "x")
        assertEquals(FailReason.UNZIP, fail(BookActivation("b4", downloadUrl = serve(slip))))
        assertFalse(File(app.filesDir, "books/evil.txt").exists())
        // The archive holds a page but no manifest.json.
        assertEquals(FailReason.NO_MANIFEST, fail(BookActivation("b5", downloadUrl = serve(zip("pages/1.jpg" to "x")))))
        assertEquals(5, messages.size)
    }

    @Test
    fun anOwnedDownloadedBookOpensFromTheLibraryInThePlayerServedOnLoopback() {
        StandIn.signIn("sara")
        BooksFixture.own("ch1"); BooksFixture.install("ch1")
        val lib = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()
        // The library shows exactly one tile. Its click only records the next activity in the
        // shadow, so the player is built from that captured intent.
        lib.tiles().single().performClick()
        val started = shadowOf(lib).nextStartedActivity
        val player = Robolectric.buildActivity(BookPlayerActivity::class.java, started).setup().get()

        val url = shadowOf(player.webView()).lastLoadedUrl
        assertTrue(url, url.matches(Regex("http://127\\.0\\.0\\.1:\\d+/player\\.html")))
        // The three player files come byte for byte from assets/bookplayer, the manifest comes
        // from the book directory, and a page the book lacks gets a 404.
        for (f in listOf("player.html", "player.css", "player.js")) {
            assertEquals(app.assets.open("bookplayer/$f").reader().readText(), URL(url.replace("player.html", f)).readText())
        }
        assertEquals(BooksFixture.MANIFEST, URL(url.replace("player.html", "manifest.json")).readText())
        assertEquals(404, (URL(url.replace("player.html", "pages/9.jpg")).openConnection() as HttpURLConnection).responseCode)

        val bridge = player.bridge()
        assertEquals(BooksFixture.MANIFEST, bridge.manifestJson())
        assertEquals("ch1", bridge.bookTitle())
        // startPage begins at 1 and afterwards returns whatever savePage last stored.
        assertEquals(1, bridge.startPage())
        bridge.savePage(2)
        assertEquals(2, bridge.startPage())
        bridge.close()
        // close takes effect only once the main looper runs, so it is idled before isFinishing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isFinishing)
    }

    @Test
    fun aBookLicensedToAnotherPhoneDoesNotOpen() {
        // The licence is tied to a different device id, so the store does not count the book as
        // owned. The player finishes at once and shows the toast checked below.
        BooksFixture.own("ch1", device = "another-phone"); BooksFixture.install("ch1")
        assertFalse(store.isOwned("ch1"))
        assertTrue(player("ch1").isFinishing)
        assertEquals("این کتاب روی این گوشی فعال نیست", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aClearedStageShowsTheVictoryDialogWhoseButtonCallsThePage() {
        BooksFixture.own("ch1"); BooksFixture.install("ch1")
        val controller = playerController("ch1")
        // Level 3 shows up both in the dialog's label and in the script call the button makes.
        controller.get().bridge().showVictory(3, 2, "آفرین!")
        shadowOf(Looper.getMainLooper()).idle()
        // Turning the phone rebuilds the screen and the dialog; the button still reaches the page.
        val player = controller.recreate().get()
        // The second idle lets the dialog that the FragmentManager restored build its view before
        // it is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle()
        val victory = player.supportFragmentManager.findFragmentByTag("stage_victory") as StageVictoryDialog
        val view = victory.requireView()
        assertEquals("لول 3", view.findViewById<TextView>(R.id.tvCastleLabel).text.toString())
        assertEquals("آفرین!", view.findViewById<TextView>(R.id.tvVictoryMessage).text.toString())
        view.findViewById<TextView>(R.id.btnNextLevel).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The call is guarded by window.onNextLevel, so a page without that handler ignores it.
        // After the click the dialog is dismissed.
        assertEquals("window.onNextLevel && onNextLevel(3)", shadowOf(player.webView()).lastEvaluatedJavascript)
        assertTrue(player.supportFragmentManager.findFragmentByTag("stage_victory") == null)
    }
}
