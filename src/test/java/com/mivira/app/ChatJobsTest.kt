/*
 * Drives the messenger tab, ChatActivity, ChatRepository and the two chat workers over real HTTP
 * through ApiClient, against the school server from StandIn.school(). Before each test the app
 * singletons and VideoCache are reset, and WorkManager is rebuilt with a synchronous executor so
 * that queued work can be forced through its test driver. Helpers post messages as other users,
 * hold the server busy or make its chat routes answer 503 to catch pending and failed states, and
 * read the rows shown from the MessagesAdapter. stamp makes every test's text unique, and mark
 * splits the history shown on opening from the rows a test creates. Media metadata comes from
 * FiveSecondClip.
 */
package com.mivira.app

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.mivira.app.adapters.MessagesAdapter
import com.mivira.app.chat.AppDatabase
import com.mivira.app.chat.ChatRepository
import com.mivira.app.models.ChatMessage
import com.mivira.app.ui.messenger.MessengerFragment
import com.mivira.app.utils.VideoCache
import com.mivira.app.utils.VideoThumbnailHelper
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Robolectric has no codecs: every file it is asked about reads as a 64x48 clip of 5 s. */
@Implements(MediaMetadataRetriever::class)
class FiveSecondClip : ShadowMediaMetadataRetriever() {
    /**
     * Every requested frame is a 64x48 bitmap, so thumbnails and measured video dimensions in
     * these tests are 64 by 48.
     */
    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)

    /**
     * Every file reports a duration of 5000 ms, so a voice note reads 00:05 however long its
     * recording ran. All other metadata keys return null.
     */
    @Implementation
    override fun extractMetadata(keyCode: Int): String? =
        if (keyCode == MediaMetadataRetriever.METADATA_KEY_DURATION) "5000" else null
}

/** The messenger tab and ChatActivity, through ChatRepository, Room and WorkManager, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FiveSecondClip::class])
class ChatJobsTest {

    /**
     * The helpers use its http and hostUrl to add temporary routes and to check that media URLs
     * point at it.
     */
    private val server = StandIn.school()
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * This is a getter, so each use gets whatever AppDatabase.get returns at that moment, after
     * freshState has run.
     */
    private val dao get() = AppDatabase.get(ctx).chatDao()
    /**
     * nanoTime in base 36 tags message texts, so text matches never pick up messages left on the
     * server by other tests.
     */
    private val stamp = System.nanoTime().toString(36)

    @Before
    fun freshState() {
        freshAppSingletons()
        VideoCache.release()
        // WorkManager is set up last, with a synchronous executor: enqueued work runs on the
        // calling thread, and its constraints can be met through the test driver.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun closeScreens() {
        // getLatestDialog returns null when no dialog was shown, hence the safe call.
        ShadowDialog.getLatestDialog()?.dismiss()
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private fun token(user: String) = (runBlocking { ApiClient.login(user, "$user-pass") } as LoginResult.Success).token

    /**
     * Returns the messages the server gives this user for the class. Tests use it to confirm what
     * the app really sent.
     */
    private fun serverMessages(user: String, classId: Long) =
        runBlocking { ApiClient.fetchMessages(token(user), classId, 0)!!.messages }

    /**
     * The returned message carries the server id and time that the assertions compare with.
     */
    private fun post(user: String, classId: Long, text: String) =
        runBlocking { ApiClient.sendMessage(token(user), classId, text)!! }

    /** Runs the main looper and its clock (frames, polling delays) until [done] holds. */
    private fun until(stepMs: Long = 200, done: () -> Boolean) = waitUntil(20_000, stepMs, done)

    /** Keeps the stand-in busy (it answers one request at a time) while [block] runs. */
    private fun <T> serverHeld(block: () -> T): T {
        // entered makes block start only once the server is busy with the held request. finally
        // releases that request even if block throws, waits for the holder thread, and removes the
        // route so later tests do not hit it.
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        server.http.createContext("/test-hold") { ex ->
            entered.countDown()
            release.await(30, TimeUnit.SECONDS)
            ex.sendResponseHeaders(204, -1)
            ex.close()
        }
        // This thread stays blocked in readText until release counts down.
        val holder = thread { URL("${server.hostUrl}/test-hold").readText() }
        entered.await(10, TimeUnit.SECONDS)
        try {
            return block()
        } finally {
            release.countDown()
            holder.join()
            server.http.removeContext("/test-hold")
        }
    }

    /** The stand-in's chat routes answer 503 while [block] runs, as when the device is offline. */
    private fun <T> offline(block: () -> T): T {
        // HttpServer sends a request to the longest matching context path. This prefix therefore
        // catches every chat route that has no longer context of its own.
        server.http.createContext("/wp-json/inewera/v1/") { ex ->
            ex.requestBody.readBytes() // an upload is read to its end, so the connection stays usable
            ex.sendResponseHeaders(503, -1)
            ex.close()
        }
        return try { block() } finally { server.http.removeContext("/wp-json/inewera/v1/") }
    }

    /** The newest server id shown when the chat opened: rows made by the test come after it. */
    private var mark = 0L

    private fun openChat(classId: Long, title: String = "کلاس"): ChatActivity =
        Robolectric.buildActivity(
            ChatActivity::class.java,
            Intent(ctx, ChatActivity::class.java).putExtra("class_id", classId).putExtra("class_title", title)
        ).setup().get().also { a -> until { a.rows.isNotEmpty() }; mark = a.rows.maxOf { it.id } }

    /**
     * Returns the last row of the given type that was made after the chat opened and matches pred,
     * or null.
     */
    private fun ChatActivity.fresh(type: String, pred: (ChatMessage) -> Boolean = { true }) =
        row { (it.id < 0 || it.id > mark) && it.type == type && pred(it) }

    /**
     * Reads the adapter's currentList, which is the list the screen is displaying.
     */
    private val ChatActivity.rows: List<ChatMessage>
        get() = (findViewById<RecyclerView>(R.id.rvMessages).adapter as MessagesAdapter).currentList

    /**
     * Takes the last match in the list, so with repeated texts the newest row wins.
     */
    private fun ChatActivity.row(pred: (ChatMessage) -> Boolean): ChatMessage? = rows.lastOrNull(pred)

    /** Scrolls to the row on each try: the chat scrolls back to its end whenever an own row changes. */
    private fun ChatActivity.holder(id: Long): MessagesAdapter.MessageViewHolder {
        // A view holder exists only for a row that has been laid out. Each try looks for it and,
        // if it is missing, scrolls to the row, retrying every 50 ms until it is bound.
        val rv = findViewById<RecyclerView>(R.id.rvMessages)
        var vh: RecyclerView.ViewHolder? = null
        until(50) {
            val pos = rows.indexOfFirst { it.id == id }
            vh = rv.findViewHolderForAdapterPosition(pos)
            if (vh == null) rv.scrollToPosition(pos)
            vh != null
        }
        return vh as MessagesAdapter.MessageViewHolder
    }

    private fun ChatActivity.type(text: String) {
        findViewById<EditText>(R.id.etChatMessage).setText(text)
        findViewById<View>(R.id.btnSendMessage).performClick()
    }

    /** Long-presses the row's bubble and taps [action] in the sheet that opens. */
    private fun ChatActivity.act(id: Long, action: Int) {
        holder(id).bubble.performLongClick()
        val sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(action).performClick()
        // until { true } runs one step of the looper, so the action's effects are processed before
        // the caller goes on.
        until { true }
    }

    /**
     * A positive id together with status sent means the server has stored the row; the local copy
     * before that has a negative id.
     */
    private fun sentRow(a: ChatActivity, text: String) = a.row { it.text == text && it.status == "sent" && it.id > 0 }

    /** Picks [file] in the photo picker that btnAttach opens. */
    private fun ChatActivity.pick(file: File) {
        // The picker activity is never run. Its result is delivered straight to the activity with
        // the file's URI, as if the user had chosen that file.
        findViewById<View>(R.id.btnAttach).performClick()
        val started = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /**
     * Writes size bytes repeating 0 to 250, so an upload can later be checked against the file's
     * length.
     */
    private fun bytes(name: String, size: Int) = File(ctx.filesDir, name).apply { writeBytes(ByteArray(size) { (it % 251).toByte() }) }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    // ─── Jobs ────────────────────────────────────────────────────────────────

    @Test
    fun messengerTabListsActiveClassesWithLastMessageTimeAndUnread() {
        val last = post("ali", 101, "list $stamp")
        StandIn.signIn("sara")
        // open_tab 2 makes MainActivity start on the messenger tab.
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra("open_tab", 2)).setup().get()
        val rv = main.findViewById<RecyclerView>(R.id.rvChatGroups)
        // Waits until exactly one class row exists and is laid out, since the ended class is left
        // out.
        until { rv.adapter?.itemCount == 1 && rv.findViewHolderForAdapterPosition(0) != null }
        val item = rv.findViewHolderForAdapterPosition(0)!!.itemView
        fun text(id: Int) = item.findViewById<TextView>(id).text.toString()
        assertEquals("Everybody Up Ch 3-4", text(R.id.tvGroupTitle)) // 95 has ended
        assertEquals("علی کاظمی: list $stamp", text(R.id.tvLastMessage))
        // The time shown is the server's time string for the last message, exactly as returned.
        assertEquals(last.time, text(R.id.tvTime))
        // The signed-in user has read nothing in this class yet, so the badge equals the number of
        // messages the server returns.
        assertEquals(serverMessages("sara", 101).size.toString(), text(R.id.badgeUnread))
        item.performClick()
        val chat = shadowOf(main).nextStartedActivity
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        assertEquals(101L, chat.getLongExtra("class_id", 0))
    }

    @Test
    fun anExpiredSessionInTheMessengerTabGoesToLoginWithItsMessage() {
        // A token the server no longer accepts (its signature is not the server's).
        val good = token("sara")
        // Replacing the last four characters breaks the token's signature. It is saved as a
        // student session, so MainActivity uses it.
        TokenManager(ctx).saveSession(good.dropLast(4) + "AAAA", "سارا", "sara", UserRole.STUDENT)
        val again = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra("open_tab", 2)).setup().get()
        until { again.findViewById<View>(R.id.layoutMessengerError).visibility == View.VISIBLE }
        // The error layout appears first. Advancing the clock by 2 s lets the delayed redirect to
        // login fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val login = shadowOf(again).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("session_expired", login.getStringExtra("reason"))
        // Expiry also clears the saved token, and the login screen shows its session message from
        // the reason extra.
        assertNull(TokenManager(ctx).getToken())
        val screen = Robolectric.buildActivity(LoginActivity::class.java, login).setup().get()
        assertEquals("نشست شما منقضی شده است. لطفاً دوباره وارد شوید.", screen.findViewById<TextView>(R.id.tvError).text.toString())
    }

    @Test
    fun anExpiredSessionWhileTheMessengerTabFetchesAClassHistoryGoesToLogin() {
        StandIn.signIn("sara")
        // While get-messages answers 403 with an invalid-token code, the tab must start
        // LoginActivity with reason session_expired.
        answering("/wp-json/inewera/v1/get-messages", 403, """{"code":"jwt_auth_invalid_token"}""") {
            val main = Robolectric.buildActivity(MainActivity::class.java, Intent(ctx, MainActivity::class.java).putExtra("open_tab", 2)).setup().get()
            until { shadowOf(main).peekNextStartedActivity()?.getStringExtra("reason") == "session_expired" }
        }
    }

    @Test
    fun openingAChatShowsRoomRowsMarksThemReadAndPollingAddsAndRemoves() {
        StandIn.signIn("sara")
        // Fills Room before opening, so there are unread rows for opening the chat to mark as
        // read.
        runBlocking { ChatRepository(ctx).refreshMessages(101) } // as the messenger tab does
        assertTrue(runBlocking { dao.getUnreadCount(101) } > 0)
        val a = openChat(101)
        // The rows shown must match the class's Room rows in the same order, and the unread count
        // must drop to zero.
        until { a.rows.map { it.id } == runBlocking { dao.getMessages(101) }.map { it.id } && runBlocking { dao.getUnreadCount(101) } == 0 }

        // Polling must add a new server message; once another message arrives, it must also drop
        // the one deleted on the server meanwhile.
        val gone = post("ali", 101, "soon gone $stamp")
        until { a.row { it.id == gone.id } != null }
        runBlocking { ApiClient.deleteMessage(token("ali"), gone.id) }
        val fresh = post("ali", 101, "fresh $stamp")
        until { a.row { it.id == fresh.id } != null && a.row { it.id == gone.id } == null }
    }

    @Test
    fun sendTextShowsPendingThenSent() {
        StandIn.signIn("sara")
        val a = openChat(101)
        // While the server is held the send cannot finish, so the row stays pending. After release
        // it turns sent, and the count of 1 shows the pending row was replaced rather than
        // duplicated.
        serverHeld {
            a.type("hello $stamp")
            until { a.row { it.text == "hello $stamp" }?.status == "pending" }
        }
        until { sentRow(a, "hello $stamp") != null }
        assertEquals(1, a.rows.count { it.text == "hello $stamp" })
        assertTrue(serverMessages("ali", 101).any { it.text == "hello $stamp" && it.senderName == "سارا رضایی" })
    }

    @Test
    fun replyFromTheSheetCarriesReplyToAndTheBubbleQuotesIt() {
        val asked = post("ali", 101, "question $stamp")
        StandIn.signIn("sara")
        val a = openChat(101)
        until { a.row { it.id == asked.id } != null }
        // The reply action fills the bar with the quoted sender and text. Sending hides the bar,
        // and the sent message carries replyTo both in the app and on the server.
        a.act(asked.id, R.id.actionReply)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.replyBar).visibility)
        assertEquals("علی کاظمی", a.findViewById<TextView>(R.id.tvReplyName).text.toString())
        assertEquals("question $stamp", a.findViewById<TextView>(R.id.tvReplyText).text.toString())
        a.type("answer $stamp")
        assertEquals(View.GONE, a.findViewById<View>(R.id.replyBar).visibility)
        until { sentRow(a, "answer $stamp") != null }
        val answer = sentRow(a, "answer $stamp")!!
        assertEquals(asked.id, answer.replyTo)
        assertEquals(asked.id, serverMessages("ali", 101).single { it.id == answer.id }.replyTo)
        val quote = a.holder(answer.id)
        assertEquals(View.VISIBLE, quote.llReplyQuote.visibility)
        assertEquals("question $stamp", quote.tvReplyQuoteText.text.toString())
    }

    @Test
    fun editAndDeleteOwnMessageAndCopyAnyText() {
        val other = post("ali", 101, "copy me $stamp")
        StandIn.signIn("sara")
        val a = openChat(101)
        a.type("draft $stamp")
        until { sentRow(a, "draft $stamp") != null && a.row { it.id == other.id } != null }
        val mine = sentRow(a, "draft $stamp")!!

        // Edit puts the text back into the input and shows the edit bar. Sending then changes the
        // same id instead of posting a new message.
        a.act(mine.id, R.id.actionEdit)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.editBar).visibility)
        assertEquals("draft $stamp", a.findViewById<EditText>(R.id.etChatMessage).text.toString())
        a.type("final $stamp")
        until { a.row { it.id == mine.id }?.text == "final $stamp" }
        assertEquals("final $stamp", serverMessages("ali", 101).single { it.id == mine.id }.text)

        holderSheetHidesOwnActions(a, other.id)
        a.act(other.id, R.id.actionCopy)
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("copy me $stamp", clip.getItemAt(0).text.toString())

        // Delete first asks for confirmation. The positive button removes the row from the screen
        // and the message from the server.
        a.act(mine.id, R.id.actionDelete)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { a.row { it.id == mine.id } == null }
        until { serverMessages("ali", 101).none { it.id == mine.id } }
    }

    /** Others' messages offer neither edit nor delete, and a student gets no forward. */
    private fun holderSheetHidesOwnActions(a: ChatActivity, id: Long) {
        a.holder(id).bubble.performLongClick()
        val sheet = ShadowDialog.getLatestDialog()
        // Each of the three actions is checked in turn on a message the user did not send.
        for (action in listOf(R.id.actionEdit, R.id.actionDelete, R.id.actionForward)) {
            assertEquals(View.GONE, sheet.findViewById<View>(action).visibility)
        }
        sheet.dismiss()
    }

    @Test
    fun staffForwardToClassesPickedInTheDialog() {
        // A staff account posts in class 95 and forwards from there. The dialog lists exactly one
        // other class, which is 101.
        val note = post("maryam", 95, "forward me $stamp")
        StandIn.signIn("maryam")
        val a = openChat(95)
        until { a.row { it.id == note.id } != null }
        a.act(note.id, R.id.actionForward)
        var dialog: AlertDialog? = null
        until { dialog = ShadowDialog.getLatestDialog() as? AlertDialog; dialog?.isShowing == true && dialog?.listView?.count == 1 }
        val list = dialog!!.listView
        assertEquals("Everybody Up Ch 3-4", list.adapter.getItem(0).toString())
        // Ticks the first class and confirms; the message must then reach class 101 as seen by
        // another user.
        list.performItemClick(list.getChildAt(0), 0, 0)
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { serverMessages("sara", 101).any { it.text == "forward me $stamp" } }
    }

    @Test
    fun sendImageWithUploadProgressThenVideoWithItsThumbnailAndSize() {
        StandIn.signIn("sara")
        val a = openChat(101)
        serverHeld {
            // 24 shl 20 is 25,165,824 bytes. That is large enough for progress between 1 and 99 to
            // be seen while the held server delays the upload.
            a.pick(bytes("photo_$stamp.jpg", 24 shl 20))
            until { a.fresh("image") { it.status == "pending" && it.progress in 1..99 } != null }
            val up = a.fresh("image")!!
            val vh = a.holder(up.id)
            assertEquals(View.VISIBLE, vh.llMediaProgress.visibility)
            assertTrue(vh.pbMediaProgress.progress in 1..99)
        }
        until { a.fresh("image") { it.status == "sent" } != null }
        val image = a.fresh("image")!!
        assertTrue(image.fileUrl!!.startsWith(server.hostUrl))
        // The uploaded image must be served back from the server with all 25,165,824 bytes.
        assertEquals(24 shl 20, URL(image.fileUrl).readBytes().size)

        a.pick(bytes("clip_$stamp.mp4", 4096))
        until { a.fresh("video") { it.status == "sent" } != null }
        val video = a.fresh("video")!!
        assertTrue(video.fileUrl!!.startsWith(server.hostUrl))
        // FiveSecondClip makes every video 64x48. The image view must take the size
        // calculateMediaDisplaySize gives for those numbers, and show the play overlay.
        assertEquals(Pair(64, 48), VideoThumbnailHelper.getVideoDimensions(ctx, video.fileUrl!!))
        val size = VideoThumbnailHelper.calculateMediaDisplaySize(ctx, 64, 48)
        val vh = a.holder(video.id)
        until { vh.ivImage.layoutParams.width == size.first }
        assertEquals(size.second, vh.ivImage.layoutParams.height)
        assertEquals(View.VISIBLE, vh.ivPlayOverlay.visibility)
    }

    @Test
    fun aFailedUploadStaysFailedWhenAnotherMessageArrivesOrTheSessionHasExpired() {
        StandIn.signIn("sara")
        val repo = ChatRepository(ctx)
        // Room is filled before the other user posts. A refresh during the send then brings in a
        // new message, which must not disturb the failed row.
        runBlocking { repo.refreshMessages(101) }
        post("ali", 101, "meanwhile $stamp")
        fun send() = runBlocking { repo.sendMedia(101, bytes("lost_$stamp.jpg", 2048), "image/jpeg") }
        // One send fails with 500 on send-media; the other fails with 401 on every chat route, as
        // for an expired session.
        assertFalse(answering("/wp-json/inewera/v1/send-media", 500, "") { send() })
        assertFalse(answering("/wp-json/inewera/v1/", 401, """{"code":"jwt_auth_invalid_token"}""") { send() })
        // Exactly two local rows with negative ids must remain, both marked failed.
        assertEquals(listOf("failed", "failed"), runBlocking { dao.getMessages(101) }.filter { it.id < 0 }.map { it.status })
    }

    private fun ChatActivity.record(bytes: Int): File {
        findViewById<View>(R.id.btnRecordVoice).performClick()
        assertEquals(View.VISIBLE, findViewById<View>(R.id.recordingBar).visibility)
        // The file VoiceRecorder records into (MediaRecorder writes nothing under Robolectric).
        val file = voiceRecorder.javaClass.getDeclaredField("audioFile").apply { isAccessible = true }.get(voiceRecorder) as File
        if (bytes > 0) file.writeBytes(ByteArray(bytes) { 0x55 }) // what MediaRecorder would have written
        // Sleeps 1100 ms of real time, then advances the looper clock by 2 s, so the recorder's
        // elapsed time and its on-screen timer both pass one second.
        Thread.sleep(1100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        return file
    }

    @Test
    fun recordAndSendAVoiceNoteWithItsTimer_cancel_tooShort_andPlayIt() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StandIn.signIn("sara")
        val a = openChat(101)

        // Cancelling with nothing recorded shows the cancel toast and hides the bar.
        a.record(0)
        a.findViewById<View>(R.id.btnCancelRecord).performClick()
        assertEquals(ctx.getString(R.string.chat_recording_cancelled), toast())
        assertEquals(View.GONE, a.findViewById<View>(R.id.recordingBar).visibility)

        // Every recording here runs equally long, yet a 500-byte file is refused with the
        // too-short toast while 4000 bytes below are sent.
        a.record(500)
        a.findViewById<View>(R.id.btnSendRecord).performClick()
        assertEquals("زمان ویس خیلی کوتاه است", toast())

        val file = a.record(4000)
        // The timer must show a value from 00:01 to 00:09.
        assertTrue(a.findViewById<TextView>(R.id.tvRecordingTime).text.toString().matches(Regex("00:0[1-9]")))
        a.findViewById<View>(R.id.btnSendRecord).performClick()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.clInputBar).visibility)
        until { a.fresh("voice") { it.status == "sent" } != null }
        val voice = a.fresh("voice")!!
        // The text and duration come from FiveSecondClip's 5000 ms, not from how long the
        // recording ran.
        assertEquals("00:05", voice.text)
        assertEquals(5000, voice.durationMs)
        assertEquals(file.length().toInt(), URL(voice.fileUrl).readBytes().size)

        val vh = a.holder(voice.id)
        assertEquals("00:05", vh.tvVoiceDuration.text.toString())
        vh.btnPlay.performClick()
        // Pressing play makes the adapter record this row as the one playing.
        assertEquals(voice.id, (a.findViewById<RecyclerView>(R.id.rvMessages).adapter as MessagesAdapter).playingId)
    }

    @Test
    fun aFailedVoiceNoteIsRetriedFromItsButton() {
        shadowOf(ctx as android.app.Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        StandIn.signIn("sara")
        val a = openChat(101)
        // Inside offline the voice upload fails. Afterwards the failed row's play button acts as
        // retry, and a sent row with a positive id replaces the failed one.
        offline {
            a.record(3000)
            a.findViewById<View>(R.id.btnSendRecord).performClick()
            until { a.fresh("voice")?.status == "failed" }
        }
        val failed = a.fresh("voice")!!
        a.holder(failed.id).btnPlay.performClick()
        until { a.fresh("voice") { it.status == "sent" && it.id > 0 } != null }
        assertNull(a.row { it.id == failed.id })
    }

    @Test
    fun aMessageThatFailsOfflineIsSentLaterBySendPendingMessagesWorker() {
        StandIn.signIn("sara")
        val a = openChat(101)
        offline {
            // A text that fails offline leaves a failed row and enqueues the unique work
            // send_pending_chat.
            a.type("queued $stamp")
            until { a.row { it.text == "queued $stamp" }?.status == "failed" }
        }
        val wm = WorkManager.getInstance(ctx)
        val work = wm.getWorkInfosForUniqueWork("send_pending_chat").get().single()
        // The work waits as ENQUEUED until its constraints are met. The test driver then meets
        // them, and it runs on the synchronous executor.
        assertEquals(WorkInfo.State.ENQUEUED, work.state)
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.id)
        until { wm.getWorkInfoById(work.id).get()!!.state == WorkInfo.State.SUCCEEDED }
        assertTrue(serverMessages("ali", 101).any { it.text == "queued $stamp" })
        // Once the worker has sent it, the screen must end up with one sent row for the text, not
        // a failed copy beside it.
        until { sentRow(a, "queued $stamp") != null && a.rows.count { it.text == "queued $stamp" } == 1 }
    }

    @Test
    fun viewImageZoomableAndVideoFullScreenAndSaveToDownloads() {
        StandIn.signIn("sara")
        val a = openChat(101)
        a.pick(bytes("view_$stamp.jpg", 2048))
        a.pick(bytes("view_$stamp.mp4", 2048))
        // Both picks are made back to back; the test waits until each has a server id.
        until { a.fresh("image") { it.id > 0 } != null && a.fresh("video") { it.id > 0 } != null }
        val image = a.fresh("image")!!
        val video = a.fresh("video")!!

        // Tapping the image opens the viewer with the zoomable image, a hidden video container and
        // the sender's name as title.
        a.holder(image.id).ivImage.performClick()
        var viewer: Dialog = ShadowDialog.getLatestDialog()
        assertTrue(viewer.isShowing)
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.zoomImageView).visibility)
        assertEquals(View.GONE, viewer.findViewById<FrameLayout>(R.id.flVideoContainer).visibility)
        assertEquals("سارا رضایی", viewer.findViewById<TextView>(R.id.tvViewerTitle).text.toString())
        viewer.findViewById<View>(R.id.btnViewerClose).performClick()

        // Tapping the overlay opens the same viewer with the video container shown and a player
        // attached.
        a.holder(video.id).ivPlayOverlay.performClick()
        viewer = ShadowDialog.getLatestDialog()
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.flVideoContainer).visibility)
        assertNotNull(viewer.findViewById<PlayerView>(R.id.videoViewer).player)
        viewer.dismiss()

        // Save shows the saving toast and queues exactly one DownloadManager request for the image
        // URL, into a Download path ending in .jpg.
        a.act(image.id, R.id.actionSave)
        assertEquals(ctx.getString(R.string.chat_saving), toast())
        val dm = shadowOf(ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        assertEquals(1, dm.requestCount)
        // Request ids are not exposed, so ids 0 to 9 are scanned for the first request present.
        val req = shadowOf((0L..9L).firstNotNullOf { dm.getRequest(it) })
        assertEquals(image.fileUrl, req.uri.toString())
        assertTrue(req.destination.toString().let { "Download" in it && it.endsWith(".jpg") })
    }

    @Test
    fun incomingMessageSoundsWhileTheChatIsOpen_andTheWorkerNotifiesInTheBackground() {
        // Registers the incoming-message sound with a 500 ms duration so ShadowMediaPlayer can
        // prepare it. The create listener keeps the last player created.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://${ctx.packageName}/${R.raw.msg_incoming}"), ShadowMediaPlayer.MediaInfo(500, 0)
        )
        ShadowMediaPlayer.setCreateListener { _, shadow -> lastPlayer = shadow }
        StandIn.signIn("sara")
        val a = openChat(101)
        until { a.rows.isNotEmpty() }
        post("sara", 101, "mine $stamp")
        until { a.row { it.text == "mine $stamp" } != null }
        // At this point no player has been created, since only the user's own message has arrived.
        assertNull(lastPlayer) // the user's own message makes no sound
        post("ali", 101, "ding $stamp")
        until { a.row { it.text == "ding $stamp" } != null }
        assertEquals(R.raw.msg_incoming, lastPlayer!!.sourceResId)
        assertEquals(ShadowMediaPlayer.State.STARTED, lastPlayer!!.state)
        ShadowMediaPlayer.setCreateListener(null)

        // The background check, as MainActivity schedules it.
        post("ali", 101, "later $stamp")
        // Runs NotificationWorker once, directly. It must post a single notification with the
        // class title and the sender-and-text line.
        val worker = TestListenableWorkerBuilder<NotificationWorker>(ctx).build()
        assertEquals(androidx.work.ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Everybody Up Ch 3-4", shown.extras.getString("android.title"))
        assertEquals("علی کاظمی: later $stamp", shown.extras.getCharSequence("android.text").toString())
        val tap = shadowOf(shown.contentIntent).savedIntent
        // Following the notification's intent opens MainActivity on MessengerFragment. Running
        // MainActivity leaves the chat_notifications unique work scheduled.
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertTrue(main.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is MessengerFragment)
        main.pause().stop().destroy()
        assertFalse(WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("chat_notifications").get().isEmpty())
    }

    /**
     * The create listener sets this field; it stays null until a player is created. It belongs to
     * the test instance.
     */
    private var lastPlayer: ShadowMediaPlayer? = null

    @Test
    fun linksInMessagesOpenInTheBrowser() {
        // The link must become one clickable span whose URL stops before the stamp. Clicking it
        // starts an ACTION_VIEW intent with that URL.
        val link = post("ali", 101, "see https://example.com/page $stamp")
        StandIn.signIn("sara")
        val a = openChat(101)
        until { a.row { it.id == link.id } != null }
        val tv = a.holder(link.id).tvText
        val span = (tv.text as Spanned).getSpans(0, tv.text.length, ClickableSpan::class.java).single()
        span.onClick(tv)
        val opened = shadowOf(ctx as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.com/page", opened.dataString)
    }
}
