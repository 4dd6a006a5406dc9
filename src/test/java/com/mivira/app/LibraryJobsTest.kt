/*
 * Drives LibraryActivity under Robolectric against the server from StandIn.school(), which refuses
 * every licence request, and checks the book grid, the teacher's catalogue gate, QR activation,
 * re-download and deletion. BooksFixture writes licences and unpacked books straight into
 * BookStore, so a test sets up owned and installed books without the server. Its tiles() extension
 * lays the grid out so its tiles exist as views that can be clicked. Most tests sign in, open the
 * screen, tap a tile, then pump the main looper with waitUntil until a dialog or toast shows the
 * expected text.
 */
package com.mivira.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.mivira.app.BooksFixture.tiles
import com.mivira.app.adapters.BookGridAdapter
import com.mivira.app.books.BookInfo
import com.mivira.app.books.BookLicense
import com.mivira.app.books.BookStore
import com.mivira.app.books.BookUi
import java.io.File
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The library screen against the school server's stand-in, which refuses every licence request. */
@RunWith(RobolectricTestRunner::class)
class LibraryJobsTest {

    /**
     * Built with the instance, so the base URL property is set before any screen reaches
     * ApiClient, which reads it only once.
     */
    private val server = StandIn.school()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on the test's Application; the assertions read licences, downloads and the teacher
     * verdict through it.
     */
    private val store = BookStore(app)

    /**
     * setup() takes the activity through create and resume, so both of the screen's checks run
     * before the test continues.
     */
    private fun open() = Robolectric.buildActivity(LibraryActivity::class.java).setup().get()

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Null when no dialog has been shown yet; the callers expect an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun dialogText() = dialog()?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    /** Taps cancel on the download dialog and lets the screen's work end: nothing is shown after it. */
    private fun cancelDownload(lib: LibraryActivity) {
        // The download dialog must already be the latest dialog; the !! fails the test otherwise.
        val progress = dialog()!!
        // Recorded so the test can show that the cancel adds no toast.
        val toast = ShadowToast.getTextOfLatestToast()
        progress.findViewById<View>(R.id.btnDownloadCancel)!!.performClick()
        // The screen's work ends once its lifecycle job has no child coroutines, which covers both
        // the download and anything it would post afterwards.
        waitUntil { lib.lifecycleScope.coroutineContext.job.children.none() }
        // The dialog is still the latest one and is dismissed, so no other dialog opened after the
        // cancel.
        assertTrue(dialog() === progress && !progress.isShowing)
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun studentSeesOnlyTheBooksLicensedToThisPhoneWithTheirDownloadedState() {
        StandIn.signIn("sara")
        BooksFixture.own("ch1"); BooksFixture.install("ch1")
        BooksFixture.own("ch3")
        // This licence belongs to another device id, so the grid must leave ch2 out even though
        // its files are installed.
        BooksFixture.own("ch2", device = "another-phone"); BooksFixture.install("ch2")
        val lib = open()
        val tiles = lib.tiles()
        // The grid keeps ch1 before ch3, and ch2 is missing.
        assertEquals(listOf("ch1", "ch3"), tiles.map { it.text(R.id.tvBookTitleEn) })
        // The installed ch1 shows the ready status, and ch3, which has a licence but no files,
        // shows the tap-to-download status.
        assertEquals(listOf("آماده مطالعه", "برای دانلود بزنید"), tiles.map { it.text(R.id.tvBookStatus) })
        assertEquals("کتاب‌های من", lib.findViewById<TextView>(R.id.tvLibSection).text.toString())
        assertEquals(View.GONE, lib.findViewById<View>(R.id.tvLibEmpty).visibility)
    }

    @Test
    fun teacherSeesTheWholeCatalogueOnceAllowedAndTheLockedPanelWhileNotThenTheCopyRequestShowsTheRefusal() {
        // Behind the check first: a verdict the test stores, read while the session cannot ask the server
        // (each screen checks twice, on create and on resume, so no server answer may still be on its way).
        TokenManager(app).saveSession("", "مریم", "maryam", UserRole.TEACHER)
        store.setTeacherLibVerdict(true)
        val lib = open()
        // Waits until the adapter holds all 14 catalogue items.
        waitUntil { lib.findViewById<RecyclerView>(R.id.rvLibBooks).adapter!!.itemCount == 14 }
        assertEquals(View.GONE, lib.findViewById<View>(R.id.layoutLibLocked).visibility)
        assertTrue(lib.tiles().all { it.text(R.id.tvBookStatus) == "برای دانلود بزنید" })

        // A real sign-in gives the session a token, so the copy request now reaches the server.
        StandIn.signIn("maryam")
        lib.tiles().first().performClick()
        // The first tap starts a download, which is then cancelled; the second tap must start a
        // fresh request.
        cancelDownload(lib)
        lib.tiles().first().performClick()
        // The server's 403 refusal appears in the dialog text, after its status code.
        waitUntil { dialogText() == "پاسخ سرور (403):\nدسترسی کتابخانه برای شما فعال نیست." }
        // The refusal leaves no licence for the book.
        assertFalse(store.isOwned("starter-a"))

        // The stand-in answers not allowed: the verdict is stored and the grid gives way to the locked panel.
        val locked = open()
        // A fresh screen asks the server with the real token; it waits until the refused verdict
        // is stored and the locked panel is visible.
        waitUntil { locked.findViewById<View>(R.id.layoutLibLocked).visibility == View.VISIBLE && store.getTeacherLibVerdict() == false }
        assertEquals(View.GONE, locked.findViewById<View>(R.id.rvLibBooks).visibility)
        assertEquals(View.GONE, locked.findViewById<View>(R.id.btnScanQr).visibility)
    }

    @Test
    fun qrScanAsksForTheCameraHandsBackTheTokenAndTheServersRefusalOrAnExpiredSessionIsShown() {
        StandIn.signIn("sara")
        // The screen asks for the camera permission only on a device that has a camera, so the
        // shadow package manager declares one.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val lib = open()
        lib.findViewById<View>(R.id.btnScanQr).performClick()
        // The test plays the system's part in the permission flow: it grants the permission and
        // then delivers the result to the screen.
        val ask = shadowOf(lib).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        lib.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Once the permission is granted, the library starts QrScanActivity for a result.
        val scanIntent = shadowOf(lib).nextStartedActivityForResult.intent
        assertEquals(QrScanActivity::class.java.name, scanIntent.component!!.className)

        val scan = Robolectric.buildActivity(QrScanActivity::class.java, scanIntent).setup().get()
        val barcodeView = scan.findViewById<DecoratedBarcodeView>(R.id.scannerView).barcodeView
        // The decoder's callback is private in BarcodeView; reflection lets the test feed it
        // results without a camera.
        val callback = BarcodeView::class.java.getDeclaredField("callback")
            .apply { isAccessible = true }.get(barcodeView) as BarcodeCallback
        fun read(text: String) = callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        read("hello world")
        // Text that is not a token only shows a toast, and the scanner stays open.
        assertEquals("این QR معتبر نیست", ShadowToast.getTextOfLatestToast())
        assertFalse(scan.isFinishing)
        // A book link yields the token after /b/ without its query; the scanner then finishes and
        // returns the token as qr_token.
        read("https://school.example/b/Ab12_cd-9?src=card")
        assertTrue(scan.isFinishing)
        val back = shadowOf(scan)
        assertEquals(Activity.RESULT_OK, back.resultCode)
        assertEquals("Ab12_cd-9", back.resultIntent.getStringExtra("qr_token"))

        // The token reaches the library, which asks for confirmation before sending it to the
        // server.
        shadowOf(lib).receiveResult(scanIntent, back.resultCode, back.resultIntent)
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { dialogText() == "توکن نامعتبر است یا قبلاً روی گوشی دیگری فعال شده" }
        assertFalse(store.isOwned("ch1"))

        // Cancelled while the server is asked: its answer is not shown.
        lib.findViewById<View>(R.id.btnScanQr).performClick()
        // A second scan's result is delivered straight away; idle() shows its confirmation dialog.
        shadowOf(lib).receiveResult(shadowOf(lib).nextStartedActivityForResult.intent, Activity.RESULT_OK, back.resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Running one task carries out only the tap, so the request is still pending when it is
        // cancelled.
        shadowOf(Looper.getMainLooper()).runOneTask() // the tap alone, not the server's answer
        cancelDownload(lib)

        // Same scan with the session gone: the permission is held now, so the scanner opens at once.
        TokenManager(app).saveSession("", "سارا", "sara", UserRole.STUDENT)
        // The permission is already held, so no request is made and the scanner starts at once.
        lib.findViewById<View>(R.id.btnScanQr).performClick()
        val again = shadowOf(lib).nextStartedActivityForResult.intent
        shadowOf(lib).receiveResult(again, Activity.RESULT_OK, Intent().putExtra("qr_token", "Ab12_cd-9"))
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "نشست منقضی شده، لطفاً دوباره وارد شوید" }
    }

    @Test
    fun reDownloadOfALicensedBookAsksTheServerAndShowsItsRefusal() {
        StandIn.signIn("sara")
        BooksFixture.own("ch3")
        val lib = open()
        lib.tiles().single().performClick()
        // The first download is cancelled, so the second tap's request must finish and be refused.
        cancelDownload(lib)
        lib.tiles().single().performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "لایسنسی برای این گوشی نیست. با QR فعال کنید." }
        // The refusal leaves no files for the book.
        assertFalse(store.isDownloaded("ch3"))
    }

    @Test
    fun longPressDeletesADownloadedBookAfterConfirmingAndAComingSoonBookSaysSo() {
        StandIn.signIn("sara")
        BooksFixture.own("ch1"); BooksFixture.install("ch1")
        val lib = open()
        lib.tiles().single().performLongClick()
        dialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the deletion posted by the confirmation before the toast and the files are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("پاک شد", ShadowToast.getTextOfLatestToast())
        assertFalse(store.bookDir("ch1").exists())
        assertFalse(store.isDownloaded("ch1"))

        val soon = BookUi(BookInfo("ch13", "Ch 13", "فصل ۱۳", 13, comingSoon = true), owned = true, downloaded = false)
        (lib.findViewById<RecyclerView>(R.id.rvLibBooks).adapter as BookGridAdapter).submit(listOf(soon))
        val tile = lib.tiles().single()
        assertEquals("به‌زودی", tile.text(R.id.tvBookStatus))
        tile.performClick()
        assertEquals("این کتاب به‌زودی اضافه می‌شود", ShadowToast.getTextOfLatestToast())
        tile.performLongClick()
        // A long press on a coming-soon tile opens no dialog; the one shown dialog is the earlier
        // delete confirmation.
        assertEquals(1, ShadowDialog.getShownDialogs().size) // only the delete confirmation of before
    }

    @Test
    fun extractTokenTakesBookLinksAndBareTokensOnly() {
        // Surrounding spaces are trimmed; both /b/ and /book/ paths work, and a query after the
        // token is dropped, whether on a link or a bare token.
        assertEquals("AbC123", QrScanActivity.extractToken(" https://x.example/b/AbC123 "))
        assertEquals("ab_12-xy", QrScanActivity.extractToken("https://x.example/book/ab_12-xy?ref=1"))
        assertEquals("Z9z9z9", QrScanActivity.extractToken("Z9z9z9?utm=qr"))
        // All of these give null: an empty string, 5 characters, a 3-letter token after /b/, a
        // string with a space, and 129 characters.
        for (bad in listOf("", "abc12", "https://x.example/b/abc", "two words", "x".repeat(129))) {
            assertNull(bad, QrScanActivity.extractToken(bad))
        }
    }
}

/** Licences and unpacked books that a test makes for itself; nothing in the app or the stand-in does. */
object BooksFixture {
    /**
     * A two-page manifest; only the first page has audio.
     */
    const val MANIFEST = """{"pages":[{"image":"pages/1.jpg","audio":"audio/1.mp3"},{"image":"pages/2.jpg"}]}"""

    /**
     * A getter, so each access builds the store on the current test's Application.
     */
    private val store get() = BookStore(RuntimeEnvironment.getApplication())

    /**
     * By default the licence is tied to this phone's device id; a test passes another id to make a
     * licence for a different phone.
     */
    fun own(id: String, device: String = store.deviceId()) = store.saveLicense(BookLicense(id, id, device, 0L, 1))

    fun install(id: String) {
        // The book's directory may not exist yet, so it is created before the manifest is written.
        File(store.bookDir(id), "manifest.json").apply { parentFile!!.mkdirs() }.writeText(MANIFEST)
        // In the first test, this mark together with the manifest gives the book its ready status.
        store.markInstalledFormat(id)
    }

    /** The grid's tiles, laid out tall enough to hold the whole catalogue. */
    fun LibraryActivity.tiles(): List<View> {
        val rv = findViewById<RecyclerView>(R.id.rvLibBooks)
        // Only laid-out children exist as views, so the grid is measured tall enough to lay out
        // every tile.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 8000)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
}
