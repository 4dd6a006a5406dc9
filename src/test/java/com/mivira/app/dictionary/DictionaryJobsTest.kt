/*
 * Covers the offline dictionary: downloading its gzipped database through the activity's prompt or
 * the dashboard banner, a failed or truncated download, prefix search with its debounce, the word
 * sheet with speech and synonym chips, recents and favourites, and the long-press menu. Tests that
 * need a ready database call downloaded() first, which goes through DictionaryRepository rather
 * than the screen. Views are reached from the activity's decor view. The results list is measured
 * and laid out by hand so its rows exist to read and click.
 */
package com.mivira.app.dictionary

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.mivira.app.MainActivity
import com.mivira.app.R
import com.mivira.app.StandIn
import com.mivira.app.freshAppSingletons
import com.mivira.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** The dictionary's jobs through DictionaryActivity and the dashboard banner, against the dictionary host's stand-in. */
@RunWith(RobolectricTestRunner::class)
class DictionaryJobsTest {

    private val server = StandIn.dictionary()
    /**
     * A getter, so every use reads the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun freshApp() = freshAppSingletons()

    /**
     * getOrThrow fails the test if the download fails. The repository instance is then closed.
     */
    private fun downloaded() = DictionaryRepository(app).run { runBlocking { ensureDownloaded() }.getOrThrow(); close() }

    private fun open(): View = Robolectric.buildActivity(DictionaryActivity::class.java).setup().get().window.decorView

    private fun View.results() = findViewById<RecyclerView>(R.id.rvResults)

    /** The rows the results list shows, laid out as on a phone screen. */
    private fun View.rows(): List<View> {
        val rv = results()
        // A fixed 1080×1920 measure and layout. Without a layout pass the RecyclerView would have
        // no child rows to return.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 1920)
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }

    private fun View.words() = rows().map { it.findViewById<TextView>(R.id.tvWord).text.toString() }

    /** Types [q] into the search field and waits out the debounce and the query. */
    private fun View.search(q: String) {
        findViewById<EditText>(R.id.etSearch).setText(q)
        // 300 ms passes the debounce. The query then runs off the main thread, so the test waits
        // until the first word starts with the typed prefix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { words().firstOrNull()?.lowercase()?.startsWith(q) == true }
    }

    private fun View.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun downloadFromThePromptShowsProgressThenTheList() {
        val root = open()
        assertTrue(root.visible(R.id.cardDownloadPrompt))
        root.findViewById<View>(R.id.btnDownload).performClick()
        // The progress bar shows as soon as the button is pressed.
        assertTrue(root.visible(R.id.pbDownload))
        // A long timeout, because the whole database has to download and unpack.
        waitUntil(60_000) { !root.visible(R.id.cardDownloadPrompt) }
        assertEquals("100%", root.findViewById<TextView>(R.id.tvDownloadProgress).text.toString())
        assertTrue(DictionaryRepository(app).isReady())
        assertTrue(root.visible(R.id.rvResults))
        root.search("breath")
        assertEquals("breath", root.words().first())
    }

    @Test
    fun downloadFromTheDashboardBannerThenTheBannerOpensTheDictionary() {
        // MainActivity needs the school server and a signed-in user to show the dashboard that
        // holds the banner.
        StandIn.school()
        StandIn.signIn("sara")
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        root.findViewById<View>(R.id.cardDictionaryBanner).performClick()
        // Before the download, tapping the banner only shows a toast.
        assertEquals("ابتدا دانلود را بزنید", ShadowToast.getTextOfLatestToast())
        root.findViewById<View>(R.id.btnBannerDownload).performClick()
        waitUntil(60_000) { !root.visible(R.id.tvBannerStatus) }
        assertEquals("Dictionary ready!", ShadowToast.getTextOfLatestToast())
        root.findViewById<View>(R.id.cardDictionaryBanner).performClick()
        assertEquals(DictionaryActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun aFailedDownloadSaysSoAndOffersTheButtonAgain() {
        // The mivira.dict_url system property points the download at a missing file. The 404
        // status appears in the failure toast.
        System.setProperty("mivira.dict_url", server.hostUrl + "/dict/missing.db.gz")
        try {
            val root = open()
            root.findViewById<View>(R.id.btnDownload).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() != null }
            assertEquals("Download failed 404", ShadowToast.getTextOfLatestToast())
            assertTrue(root.visible(R.id.cardDownloadPrompt))
            assertTrue(root.findViewById<View>(R.id.btnDownload).isEnabled)
            assertFalse(DictionaryRepository(app).isReady())

            // A download cut off midway leaves no database behind, so the next try downloads again.
            server.http.createContext("/dict/cut.db.gz") { ex ->
                val half = server.dbGz.readBytes().let { it.copyOf(it.size / 2) }
                ex.sendResponseHeaders(200, half.size.toLong())
                ex.responseBody.use { it.write(half) }
            }
            System.setProperty("mivira.dict_url", server.hostUrl + "/dict/cut.db.gz")
            assertTrue(runBlocking { DictionaryRepository(app).ensureDownloaded() }.isFailure)
            // isReady stays false, so no partial database is kept.
            assertFalse(DictionaryRepository(app).isReady())
        } finally {
            StandIn.dictionary()
        }
    }

    @Test
    fun typingSearchesByPrefixAndClearEmptiesIt() {
        downloaded()
        val root = open()
        root.search("comput")
        val words = root.words()
        assertEquals("compute", words.first())
        assertTrue(words.all { it.lowercase().startsWith("comput") })
        assertTrue(root.visible(R.id.btnClear))

        // Clear must empty the field and the results, show the empty layout and hide itself.
        root.findViewById<View>(R.id.btnClear).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("", root.findViewById<EditText>(R.id.etSearch).text.toString())
        assertEquals(0, root.results().adapter!!.itemCount)
        assertTrue(root.visible(R.id.layoutEmpty))
        assertFalse(root.visible(R.id.btnClear))
    }

    @Test
    fun wordSheetShowsDefinitionsExampleSynonymsAndSpeaks() {
        downloaded()
        val root = open()
        root.search("breathe")
        root.rows().first { it.findViewById<TextView>(R.id.tvWord).text == "breathe" }.performClick()
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        val pos = sheet.findViewById<TextView>(R.id.tvDetailPos)
        // The sheet shows "loading..." in the part-of-speech field until the lookup ends.
        waitUntil { pos.text != "loading..." }
        assertEquals("breathe", sheet.findViewById<TextView>(R.id.tvDetailWord).text.toString())
        assertEquals("verb", pos.text.toString())
        val defs = sheet.findViewById<LinearLayout>(R.id.llDefinitions)
        val first = (0 until defs.childCount).map { defs.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.tvDef).text.startsWith("draw air into") }
        assertEquals("\"I can breathe better when the air is clean\"", first.findViewById<TextView>(R.id.tvExample).text.toString())

        sheet.findViewById<View>(R.id.btnSpeak).performClick()
        // The shadow records the last text spoken through TextToSpeech.
        val tts: TextToSpeech = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertEquals("breathe", shadowOf(tts).lastSpokenText)

        val chips = sheet.findViewById<ChipGroup>(R.id.flexSynonyms)
        val chip = (0 until chips.childCount).map { chips.getChildAt(it) as Chip }.first { it.text == "respire" }
        // Tapping a synonym closes the sheet and puts the word in the search field. The test then
        // waits out the debounce and the query.
        chip.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("respire", root.findViewById<EditText>(R.id.etSearch).text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        waitUntil { root.words().firstOrNull() == "respire" }

        // The next sheet waits for its own word (a noun) instead of showing the last one's
        // definitions (a verb), whether or not its lookup has finished yet.
        root.search("lexicon")
        root.rows().first().performClick()
        val next = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDetailPos)
        assertNotEquals("verb", next.text.toString())
        waitUntil { next.text == "noun" }
    }

    @Test
    fun recentsAndFavouritesListWhatWasLookedUpAndStarred() {
        downloaded()
        val root = open()
        // With nothing looked up or starred, each chip only shows a toast.
        root.findViewById<View>(R.id.chipRecent).performClick()
        assertEquals("No recent words", ShadowToast.getTextOfLatestToast())
        root.findViewById<View>(R.id.chipFavorites).performClick()
        assertEquals("No favorites yet", ShadowToast.getTextOfLatestToast())

        root.search("lexicon")
        // Opening a word's sheet records it as recent. Starring glossary from its row does not
        // open it.
        root.rows()[0].performClick()
        ShadowDialog.getLatestDialog().dismiss()
        root.search("glossary")
        root.rows()[0].findViewById<View>(R.id.btnFav).performClick()
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast())

        root.findViewById<View>(R.id.chipRecent).performClick()
        // Recents holds only lexicon, because glossary was starred but never opened.
        assertEquals(listOf("lexicon"), root.words())
        root.findViewById<View>(R.id.chipFavorites).performClick()
        assertEquals(listOf("glossary"), root.words())
        // Unstarring from the favourites list also removes the word from DictionaryPrefs.
        root.rows()[0].findViewById<View>(R.id.btnFav).performClick()
        assertEquals("Removed", ShadowToast.getTextOfLatestToast())
        assertTrue(DictionaryPrefs(app).getFavorites().isEmpty())
    }

    @Test
    fun longPressOnAWordOpensItsMenuToFavouriteCopyAndShare() {
        downloaded()
        val root = open()
        root.search("lexicon")
        // Long-pressing the first row shows a popup whose content is a ListView of actions.
        fun menu(): ListView {
            root.rows()[0].performLongClick()
            return shadowOf(app).latestPopupWindow.contentView as ListView
        }
        fun ListView.labels() = (0 until adapter.count).map { adapter.getItem(it).toString() }

        menu().run {
            assertEquals(listOf("Add to Favorites", "Copy", "Share"), labels())
            // Item 0 toggles the favourite, so on the next opening its label reads as removal.
            performItemClick(null, 0, 0)
        }
        assertTrue(DictionaryPrefs(app).isFavorite("lexicon"))
        menu().run {
            assertEquals("Remove from Favorites", labels()[0])
            // Item 1 copies the word to the system clipboard.
            performItemClick(null, 1, 1)
        }
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("lexicon", clip.getItemAt(0).text.toString())
        // Item 2 shares the word through a chooser.
        menu().performItemClick(null, 2, 2)
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(android.content.Intent.ACTION_CHOOSER, chooser.action)
    }
}
