package com.mivira.app

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.mivira.app.adapters.MessagesAdapter
import com.mivira.app.chat.AppDatabase
import com.mivira.app.chat.ChatEntity
import com.mivira.app.chat.ChatRepository
import com.mivira.app.models.ChatMessage
import com.mivira.app.models.ChatSyncResponse
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the chat jobs rest on: the sync payload, the sync cursor, unsent rows, the media frame and the voice seek. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {

    /**
     * JUnit creates a new instance for each test, so StandIn.school() runs before every test body.
     */
    private val server = StandIn.school()
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before
    fun freshDatabase() = freshAppSingletons()

    /**
     * Parses with the app's configured Gson rather than a plain one, so any type adapters
     * registered on it take part in reading the payload.
     */
    private fun sync(json: String): ChatSyncResponse = ApiClient.customGson.fromJson(json, ChatSyncResponse::class.java)

    @Test
    fun syncPayloadIsReadFromEveryAcceptedShape() {
        // The id is sent as the string "346" while the model holds a Long, so the test also checks
        // that string ids are read as numbers.
        val msg = """{"id":"346","sender_id":7,"sender_name":"T","role":"teacher","message":"hi","is_mine":false,"type":"voice","file_url":"u","reply_to":5,"duration_ms":900}"""
        val bare = sync("[$msg]").messages.single()
        // Fields absent from the JSON keep the constructor defaults, notably status "sent" and
        // progress 100. The id "346" arrives as 346.
        assertEquals(ChatMessage(346, 7, "T", "teacher", "", "hi", "", "", false, false, "voice", "u", 5, "sent", 100, 900), bare)
        assertEquals(listOf(346L), sync("""{"messages":[$msg],"deleted_ids":[300,"301","x"]}""").messages.map { it.id })
        // Mixed id types are accepted: 300 as a number and "301" as a string both count, while "x"
        // is dropped rather than failing the parse.
        assertEquals(listOf(300L, 301L), sync("""{"messages":[$msg],"deleted_ids":[300,"301","x"]}""").allDeletedIds)
        assertEquals(listOf(9L), sync("""{"deletedIds":[9]}""").allDeletedIds)
        assertEquals(listOf(8L), sync("""{"deleted":[8]}""").allDeletedIds)
        // A list missing at the root is read under "data", with or without a root sync key.
        val nested = sync("""{"deleted":[1],"data":{"messages":[$msg],"deleted_ids":[4]}}""")
        // The root has "deleted":[1] but no messages, so messages come from "data" while deleted
        // ids stay [1]. The nested [4] is ignored.
        assertEquals(listOf(346L) to listOf(1L), nested.messages.map { it.id } to nested.allDeletedIds)
        val onlyNested = sync("""{"data":{"messages":[$msg],"deleted_ids":[4]}}""")
        // With no root keys at all, both lists come from "data", giving message 346 and deleted id
        // 4.
        assertEquals(listOf(346L) to listOf(4L), onlyNested.messages.map { it.id } to onlyNested.allDeletedIds)
        // One unreadable message empties the list.
        assertTrue(sync("""[$msg, {"id":"x"}]""").messages.isEmpty())
        // An object with neither a message list nor a data block gives an empty list instead of
        // throwing.
        assertTrue(sync("""{"code":"oops"}""").messages.isEmpty())
    }

    @Test
    fun refreshAsksAfterTheLastSentIdAndAppliesDeletedIds() = runBlocking {
        StandIn.signIn("sara")
        // A second account sends the messages so they are not the signed-in user's own.
        val ali = (ApiClient.login("ali", "ali-pass") as LoginResult.Success).token
        val first = ApiClient.sendMessage(ali, 101, "first")!!
        val second = ApiClient.sendMessage(ali, 101, "second")!!
        val dao = AppDatabase.get(ctx).chatDao()
        // Builds a class-101 row that differs only by id and status, so only those two can affect
        // the cursor.
        fun row(id: Long, status: String) = ChatEntity(id, 101, 0, "", "", "", "row $status", "", "", true, false, status = status)
        // Unsent rows and the other class play no part in the cursor.
        dao.insertAll(listOf(row(first.id, "sent"), row(-5, "pending"), row(second.id + 1000, "failed")))
        // This sent row in class 95 has an even larger id. If the cursor ignored the class, second
        // would be skipped.
        dao.insert(row(second.id + 2000, "sent").copy(classId = 95))
        // Deleting first on the server is what makes its id come back in the sync's deleted ids.
        ApiClient.deleteMessage(ali, first.id)

        assertTrue(ChatRepository(ctx).refreshMessages(101))
        val ids = dao.getMessages(101).map { it.id }
        // Second being present shows the request asked after first.id, the highest sent row of
        // this class.
        assertTrue(second.id in ids)
        assertTrue(first.id !in ids) // deleted on the server
        assertTrue(ids.none { it in 1 until first.id }) // older history is not fetched again
        // After the refresh, the cursor moves to second.id. The class-95 row and the failed row
        // still do not count.
        assertEquals(second.id, dao.getLastSentId(101))
    }

    @Test
    fun refreshClearsOnlyTheUnsentTextTheServerNowHas() = runBlocking {
        val sara = StandIn.signIn("sara").token
        val dao = AppDatabase.get(ctx).chatDao()
        val stamp = System.nanoTime()
        fun unsent(id: Long, text: String) = ChatEntity(id, 101, 0, "", "", "", text, "", "", true, false, status = "failed")
        // Both rows are local failures with negative ids, and only their text separates them.
        dao.insertAll(listOf(unsent(-1, "landed $stamp"), unsent(-2, "unsent $stamp")))
        ApiClient.sendMessage(sara, 101, "landed $stamp")!!
        assertTrue(ChatRepository(ctx).refreshMessages(101))
        // Only the row whose text now exists on the server is removed. The other unsent row (-2)
        // stays so it can be sent again.
        assertEquals(listOf(-2L), dao.getMessages(101).filter { it.id < 0 }.map { it.id })
    }

    @Test
    fun aRecycledMediaFrameDropsTheUploadOverlayOfItsLastMessage() {
        val adapter = MessagesAdapter(onVoicePlayClick = {})
        // Creates one holder on a real activity context and binds it twice, to simulate recycling.
        val vh = adapter.onCreateViewHolder(FrameLayout(Robolectric.buildActivity(Activity::class.java).setup().get()), 0)
        adapter.submitList(listOf(ChatMessage(id = 1, type = "image", fileUrl = "/up.jpg", status = "pending", progress = 40)))
        // A pending image at 40 percent makes the upload overlay visible.
        adapter.onBindViewHolder(vh, 0)
        assertEquals(View.VISIBLE, vh.llMediaProgress.visibility)
        adapter.submitList(listOf(ChatMessage(id = 2, type = "image")))
        // submitList diffs off the main thread, so the test waits until the new list is current
        // before it binds again.
        waitUntil { adapter.currentList.single().id == 2L }
        adapter.onBindViewHolder(vh, 0)
        // Rebinding the same holder to a finished image must hide the overlay left over from the
        // previous message.
        assertEquals(View.GONE, vh.llMediaProgress.visibility)
    }

    @Test
    fun voiceSeekLandsWhereTheThumbIs() {
        var seekedTo = -1
        val adapter = MessagesAdapter(onVoicePlayClick = {}, onSeek = { _, p -> seekedTo = p })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The RecyclerView is attached to the activity so that measure and layout can create real
        // holders.
        val rv = RecyclerView(activity).apply { layoutManager = LinearLayoutManager(activity); this.adapter = adapter }
        activity.setContentView(rv)
        adapter.submitList(listOf(ChatMessage(id = 1, isMine = false, type = "voice", fileUrl = "u", durationMs = 90_000)))
        var vh: MessagesAdapter.MessageViewHolder? = null
        // This repeats measure and layout until position 0 has a holder, because the submitted
        // list arrives asynchronously.
        waitUntil { rv.measure(0, 0); rv.layout(0, 0, 480, 800); vh = rv.findViewHolderForAdapterPosition(0) as MessagesAdapter.MessageViewHolder?; vh != null }
        // Drives the seek listener directly with progress 50 and fromUser true. The callback must
        // pass 50 through unchanged, not 45 000 ms of the 90 000 ms note.
        shadowOf(vh!!.seekVoice).onSeekBarChangeListener.onProgressChanged(vh!!.seekVoice, 50, true)
        assertEquals(50, seekedTo) // the middle of a 90 s note, as the percent VoicePlayer.seekTo reads
    }
}
