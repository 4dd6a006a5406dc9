/*
 * Runs the chat screen for one class. It reads the class id from the intent, builds a
 * ChatViewModel for that id and turns each message list the ViewModel emits into ChatMessage rows
 * for MessagesAdapter, scrolling and playing a sound when new messages arrive. Reply and edit
 * state live in replyToId and editingId; the send paths read them and then clear them. Voice
 * playback state is shared between the VoicePlayer callbacks and the adapter's playingId and
 * loadingId fields, and each change rebinds only the affected row with PAYLOAD_PLAYING. Picked
 * media is copied into the cache dir on an IO coroutine, classified, and then sent from the main
 * thread; polling starts in onResume and stops in onPause and onDestroy.
 */
package com.mivira.app

import android.Manifest
import android.app.Dialog
import android.app.DownloadManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.OpenableColumns
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.mivira.app.adapters.MessagesAdapter
import com.mivira.app.chat.ChatEntity
import com.mivira.app.chat.ChatViewModel
import com.mivira.app.databinding.ActivityChatBinding
import com.mivira.app.models.ChatMessage
import com.mivira.app.utils.AppLog
import com.mivira.app.utils.Immersive
import com.mivira.app.utils.VideoCache
import com.mivira.app.utils.VideoThumbnailHelper
import com.mivira.app.utils.VoicePlayer
import com.mivira.app.utils.VoiceRecorder
import com.mivira.app.views.ZoomableImageView
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ChatActivity : AppCompatActivity() {

    private lateinit var binding: ActivityChatBinding
    private lateinit var adapter: MessagesAdapter
    /**
     * Stays -1 when the intent has no "class_id". It keys the ViewModel and is used to leave the
     * current class out of forward targets.
     */
    private var classId: Long = -1L
    /**
     * Size of the previously observed list. Zero means no non-empty list has been seen yet, which
     * marks the first load and keeps the notification sound silent for it.
     */
    private var lastMessageCount: Int = 0

    lateinit var viewModel: ChatViewModel
    lateinit var voiceRecorder: VoiceRecorder
    private lateinit var voicePlayer: VoicePlayer

    /**
     * Id of the message being replied to. triggerReply sets it and clears editingId, so reply and
     * edit mode are never active together. Every send path copies it and then resets it to null.
     */
    var replyToId: Long? = null
    /**
     * When non-null, the send button edits this message instead of sending a new one.
     */
    private var editingId: Long? = null

    /**
     * Holds the coroutine that updates the elapsed-time label. Both stopRecording and
     * cancelRecording cancel it.
     */
    private var recordingTimerJob: Job? = null

    /**
     * A null uri means the user left the picker without choosing anything, and it is ignored.
     */
    private val pickMediaLauncher =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            uri?.let { handlePickedMedia(it) }
        }

    private val pickLegacyLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let { handlePickedMedia(it) }
        }

    /**
     * Only RECORD_AUDIO is requested. When it is granted, recording starts straight from the
     * result, so the user doesn't have to tap the mic again.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { perms ->
            if (perms[Manifest.permission.RECORD_AUDIO] == true) startRecording()
            else Toast.makeText(this, getString(R.string.chat_mic_permission_required), Toast.LENGTH_SHORT).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // نقطه حیاتی: EdgeToEdge.enable(this) یعنی اپ مسئول چسبیدن به لبه‌ها با فاصله امن
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        Immersive.apply(this)

        binding = ActivityChatBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Applies system-bar and keyboard insets by hand, since edge-to-edge is on. It returns the
        // insets unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { v, windowInsets: WindowInsetsCompat ->
            val statusBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navigationBarInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())

            // 1. هدر: padding بالا برای نوار وضعیت (بدون تداخل)
            binding.rlChatHeader.setPadding(
                binding.rlChatHeader.paddingLeft,
                statusBarInsets.top,
                binding.rlChatHeader.paddingRight,
                binding.rlChatHeader.paddingBottom
            )

            // 2. نوار ورودی و نوار ضبط بالاتر از نوار ناوبری/کیبورد
            val bottomInset = maxOf(imeInsets.bottom, navigationBarInsets.bottom)

            // پایین نوار ورودی
            var params = binding.clInputBar.layoutParams as ConstraintLayout.LayoutParams
            // Takes the larger of the keyboard and navigation-bar bottoms. Example: with the
            // keyboard at 900px and the nav bar at 48px the margin is 900; with the keyboard
            // hidden, ime is 0 and the margin is 48.
            params.bottomMargin = bottomInset
            // The params are assigned back because setLayoutParams is what requests a new layout;
            // changing the margin on the object alone would not.
            binding.clInputBar.layoutParams = params

            // پایین نوار ضبط صدا
            params = binding.recordingBar.layoutParams as ConstraintLayout.LayoutParams
            // The recording bar gets the same margin so it sits exactly where the input bar was
            // when the two are swapped.
            params.bottomMargin = bottomInset
            binding.recordingBar.layoutParams = params

            // 3. وقتی کیبورد بالا می‌آید، به آخرین پیام اسکرول کن
            if (windowInsets.isVisible(WindowInsetsCompat.Type.ime())) {
                // Posted so the scroll runs after this inset dispatch returns and the list has
                // been laid out with the new margin.
                binding.rvMessages.post {
                    // Guard against scrolling to position -1 on an empty list.
                    if (adapter.itemCount > 0) {
                        binding.rvMessages.scrollToPosition(adapter.itemCount - 1)
                    }
                }
            }

            windowInsets
        }

        classId = intent.getLongExtra("class_id", -1L)
        val classTitle = intent.getStringExtra("class_title") ?: getString(R.string.chat_group_default)
        binding.tvChatTitle.text = classTitle
        binding.btnChatBack.setOnClickListener { finish() }

        // The ViewModel is scoped to this activity and bound to one class through the factory's
        // classId, so it survives configuration changes for the same class.
        viewModel = ViewModelProvider(this, ChatViewModel.Factory(application, classId))[ChatViewModel::class.java]
        voiceRecorder = VoiceRecorder(this)

        // These callbacks read voicePlayer at call time, which is after the property has been
        // assigned. Each updates the adapter's voice state and then rebinds only that row with
        // PAYLOAD_PLAYING instead of rebinding it fully.
        voicePlayer = VoicePlayer(
            onProgress = { currentMs, totalMs ->
                val pId = voicePlayer.currentPlayingId
                if (pId != null) {
                    adapter.setVoiceProgress(pId, currentMs, totalMs)
                    // The row position is looked up again on every tick because the list may have
                    // changed since playback began. -1 means the message is no longer in the list,
                    // and no rebind happens.
                    val pos = adapter.currentList.indexOfFirst { it.id == pId }
                    if (pos != -1) adapter.notifyItemChanged(pos, MessagesAdapter.PAYLOAD_PLAYING)
                }
            },
            onCompletion = {
                val logicalId = adapter.playingId
                adapter.playingId = null
                adapter.loadingId = null
                logicalId?.let { id ->
                    adapter.clearVoiceProgress(id)
                    // Completion takes the id from adapter.playingId, not from the player, and
                    // clears both markers and the stored progress. The row therefore returns to
                    // its idle, unplayed state.
                    val pos = adapter.currentList.indexOfFirst { it.id == id }
                    if (pos != -1) adapter.notifyItemChanged(pos, MessagesAdapter.PAYLOAD_PLAYING)
                }
            },
            onPrepared = { duration ->
                val pId = voicePlayer.currentPlayingId
                if (pId != null) {
                    // Once prepared, the loading marker is cleared and the real duration is stored
                    // for the row's label.
                    adapter.loadingId = null
                    adapter.setVoiceDuration(pId, duration)
                    val pos = adapter.currentList.indexOfFirst { it.id == pId }
                    if (pos != -1) adapter.notifyItemChanged(pos, MessagesAdapter.PAYLOAD_PLAYING)
                }
            },
            onError = { msg ->
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                val playerId = voicePlayer.currentPlayingId ?: adapter.loadingId
                adapter.playingId = null
                adapter.loadingId = null
                playerId?.let { id ->
                    adapter.clearVoiceProgress(id)
                    // The id comes from the player, or from adapter.loadingId when the player
                    // reports none, so a row that failed while loading still gets reset.
                    val pos = adapter.currentList.indexOfFirst { it.id == id }
                    if (pos != -1) adapter.notifyItemChanged(pos, MessagesAdapter.PAYLOAD_PLAYING)
                }
            },
            this
        )

        // Both the list observer and the VoicePlayer callbacks use the lateinit adapter, which is
        // created here.
        setupRecyclerView()
        observeMessages()

        binding.btnReplyClose.setOnClickListener { replyToId = null; binding.replyBar.visibility = View.GONE }
        // Closing edit mode also clears the input, since startEdit had filled it with the old
        // text.
        binding.btnEditClose.setOnClickListener { editingId = null; binding.editBar.visibility = View.GONE; binding.etChatMessage.setText("") }

        binding.btnSendMessage.setOnClickListener {
            // Trimmed first, so whitespace-only input sends nothing. Example: "  hi " is sent as
            // "hi".
            val txt = binding.etChatMessage.text.toString().trim()
            if (txt.isNotEmpty()) {
                // Edit mode takes priority. A pending reply can't coexist with it, because
                // startEdit clears replyToId.
                if (editingId != null) {
                    // The !! holds because editingId was checked just above, on the same main
                    // thread.
                    viewModel.editMessage(editingId!!, txt); editingId = null; binding.editBar.visibility = View.GONE
                } else {
                    viewModel.sendText(txt, replyToId); replyToId = null; binding.replyBar.visibility = View.GONE
                }
                // The input is cleared only when something was actually sent or edited.
                binding.etChatMessage.setText("")
            }
        }

        binding.btnAttach.setOnClickListener {
            try {
                pickMediaLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
            } catch (e: Exception) {
                // This runs when launching the photo picker throws on this device.
                pickLegacyLauncher.launch("image/*")
            }
        }

        binding.btnRecordVoice.setOnClickListener { handleVoiceRecording() }
        binding.btnCancelRecord.setOnClickListener { cancelRecording() }
        binding.btnSendRecord.setOnClickListener { stopRecording() }
    }

    override fun onResume() {
        super.onResume()
        Immersive.onResume(this)
        // Polls only while the screen is in the foreground, and marks messages read each time the
        // screen returns.
        viewModel.startPolling()
        viewModel.markAsRead()
    }

    override fun onPause() {
        super.onPause()
        viewModel.stopPolling()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        Immersive.onFocusChanged(this, hasFocus)
    }

    private fun setupRecyclerView() {
        // Each adapter callback is routed to a method of this activity, so the adapter holds no
        // ViewModel or player logic of its own.
        adapter = MessagesAdapter(
            onVoicePlayClick = { toggleVoicePlay(it) },
            onCopy = { msg ->
                val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("msg", msg.text))
                Toast.makeText(this, getString(R.string.chat_copy_success), Toast.LENGTH_SHORT).show()
            },
            onReply = { msg -> triggerReply(msg) },
            onForward = { msg -> showForwardDialog(msg) },
            onEdit = { msg -> startEdit(msg) },
            onDelete = { msg -> confirmDelete(msg) },
            onSeek = { msg, p ->
                if (voicePlayer.currentPlayingId == msg.id) {
                    // Seeking applies only to the message currently loaded in the player. Dragging
                    // another row's seek bar does not start playback.
                    voicePlayer.seekTo(p)
                }
            },
            onSaveImage = { saveImageToGallery(it) },
            onMediaClick = { showMediaViewerDialog(it) },
            onRetry = { retryFailedMessage(it) }
        )

        binding.rvMessages.layoutManager = LinearLayoutManager(this).apply {
            // Short lists sit at the bottom of the screen, as in a chat, and new items appear near
            // the input bar.
            stackFromEnd = true
        }
        binding.rvMessages.adapter = adapter

        // Swipe left only, with dragging disabled (dragDirs is 0). The swipe is used as a reply
        // gesture, not to remove items.
        val swipeCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            override fun onMove(r: RecyclerView, v: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder) = false
            override fun onSwiped(vh: RecyclerView.ViewHolder, dir: Int) {
                // NO_POSITION can occur while the item is being removed or the list is being
                // updated.
                val pos = vh.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    adapter.currentList.getOrNull(pos)?.let { triggerReply(it) }
                    // Rebinding the row brings it back into view; otherwise ItemTouchHelper would
                    // leave it swiped off-screen.
                    adapter.notifyItemChanged(pos)
                }
            }
            // super is not called, so the item view itself stays in place and only the bubble
            // moves, by a third of the finger travel. Example: dX -300 gives translationX -100,
            // and since |dX| is over 120 the bubble fades to alpha 0.6.
            override fun onChildDraw(c: Canvas, r: RecyclerView, vh: RecyclerView.ViewHolder, dX: Float, dY: Float, a: Int, active: Boolean) {
                if (a == ItemTouchHelper.ACTION_STATE_SWIPE) {
                    val bubble = vh.itemView.findViewById<View>(R.id.cvMessageBubble)
                    bubble.translationX = dX / 3
                    if (abs(dX) > 120f) bubble.alpha = 0.6f else bubble.alpha = 1f
                }
            }
            override fun clearView(r: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(r, vh)
                // Recycled holders would otherwise keep the shifted, faded bubble. The safe call
                // covers layouts without cvMessageBubble.
                vh.itemView.findViewById<View>(R.id.cvMessageBubble)?.apply {
                    translationX = 0f; alpha = 1f
                }
            }
        }
        ItemTouchHelper(swipeCallback).attachToRecyclerView(binding.rvMessages)
    }

    /**
     * Enters reply mode and drops any edit in progress. For media messages, text can be null and
     * the preview line then stays empty.
     */
    private fun triggerReply(msg: ChatMessage) {
        replyToId = msg.id; editingId = null
        binding.editBar.visibility = View.GONE
        binding.replyBar.visibility = View.VISIBLE
        binding.tvReplyName.text = msg.senderName
        binding.tvReplyText.text = msg.text
        binding.etChatMessage.requestFocus()
    }

    private fun startEdit(msg: ChatMessage) {
        editingId = msg.id; replyToId = null
        binding.replyBar.visibility = View.GONE
        binding.editBar.visibility = View.VISIBLE
        val txt = msg.text ?: ""
        binding.etChatMessage.setText(txt)
        // Places the cursor after the existing text so editing continues from the end.
        binding.etChatMessage.setSelection(txt.length)
        binding.etChatMessage.requestFocus()
    }

    /**
     * A missing fileUrl means nothing to play. A failed upload is retried instead of played, and a
     * pending or partly uploaded file only shows a toast. Tapping the row that is already loaded
     * stops it; any other row starts playback and the rows previously marked are rebound.
     */
    private fun toggleVoicePlay(msg: ChatMessage) {
        val fileUrl = msg.fileUrl ?: return

        if (msg.status == "failed") {
            retryFailedMessage(msg)
            return
        }

        if (msg.status == "pending" || msg.progress < 100) {
            Toast.makeText(this, "فایل هنوز در حال ارسال است", Toast.LENGTH_SHORT).show()
            return
        }

        // The old ids are captured before they are overwritten, so their rows can be rebound
        // afterwards to drop their playing or loading look.
        val oldPlayId = adapter.playingId
        val oldLoadId = adapter.loadingId

        if (voicePlayer.currentPlayingId == msg.id) {
            voicePlayer.stop()
            adapter.playingId = null; adapter.loadingId = null
            adapter.currentList.indexOfFirst { it.id == msg.id }.let {
                if (it != -1) adapter.notifyItemChanged(it, MessagesAdapter.PAYLOAD_PLAYING)
            }
            return
        }

        // The adapter's stored progress for this message is passed as the resume point.
        // onCompletion and onError clear that stored value.
        val resumePercent = adapter.getVoiceProgressPercent(msg.id)
        voicePlayer.play(msg.id, fileUrl, resumePercent)
        // Both markers point at the new message. onPrepared clears loadingId once the audio is
        // ready.
        adapter.playingId = msg.id; adapter.loadingId = msg.id

        if (oldPlayId != null) {
            adapter.currentList.indexOfFirst { it.id == oldPlayId }.let {
                if (it != -1) adapter.notifyItemChanged(it, MessagesAdapter.PAYLOAD_PLAYING)
            }
        }
        // Skipped when the old loading row is the same as the old playing row, so it isn't rebound
        // twice.
        if (oldLoadId != null && oldLoadId != oldPlayId) {
            adapter.currentList.indexOfFirst { it.id == oldLoadId }.let {
                if (it != -1) adapter.notifyItemChanged(it, MessagesAdapter.PAYLOAD_PLAYING)
            }
        }

        adapter.currentList.indexOfFirst { it.id == msg.id }.let {
            if (it != -1) adapter.notifyItemChanged(it, MessagesAdapter.PAYLOAD_PLAYING)
        }
    }

    private fun observeMessages() {
        viewModel.messages.observe(this) { list ->
            val uiMessages = list.map { it.toChatMessage() }

            // The sound plays only when a non-empty list grows and the newest message is not the
            // user's own. Example: 10 to 11 messages with an incoming last one plays it; 0 to 30
            // on first load does not; an edit keeps the count and stays silent.
            if (lastMessageCount > 0 && uiMessages.size > lastMessageCount) {
                val last = uiMessages.last()
                if (!last.isMine) playNotificationSound()
            }

            // Computed before lastMessageCount is overwritten on the next line.
            val isFirst = lastMessageCount == 0 && uiMessages.isNotEmpty()
            lastMessageCount = uiMessages.size

            val lm = binding.rvMessages.layoutManager as? LinearLayoutManager
            // Read against the list still on screen, because submitList has not applied the new
            // one yet. Example: with 20 old items, a last visible position of 18 meets 18 >= 18
            // and scrolls; at 15 it doesn't, unless the newest message is the user's own.
            val lastVis = lm?.findLastCompletelyVisibleItemPosition() ?: -1
            val shouldScroll = isFirst || lastVis == -1 || lastVis >= adapter.itemCount - 2 ||
                    (uiMessages.lastOrNull()?.isMine == true)

            // The commit callback runs after the diff is applied, so position size-1 exists when
            // the posted scroll runs.
            adapter.submitList(uiMessages) {
                if (uiMessages.isNotEmpty() && shouldScroll) {
                    binding.rvMessages.post {
                        binding.rvMessages.scrollToPosition(uiMessages.size - 1)
                    }
                }
            }
        }
    }

    /**
     * Uses positional arguments, so the field order here must match ChatMessage's constructor. A
     * swap between two fields of the same type would still compile.
     */
    private fun ChatEntity.toChatMessage() = ChatMessage(
        id, senderId, senderName, roleKey, roleLabel, text, time, date, isMine, seen, type, fileUrl, replyTo, status, progress, durationMs
    )

    private fun retryFailedMessage(msg: ChatMessage) {
        Toast.makeText(this, "در حال ارسال مجدد...", Toast.LENGTH_SHORT).show()
        // The retry itself is left to the ViewModel; the row reflects the outcome through the next
        // emitted list.
        viewModel.retryMessage(msg.id)
    }

    /**
     * The same button both starts and stops recording. A tap while recording sends the clip.
     */
    private fun handleVoiceRecording() {
        if (voiceRecorder.isRecording) stopRecording()
        else {
            val perm = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            if (perm != PackageManager.PERMISSION_GRANTED) {
                requestPermissionLauncher.launch(arrayOf(Manifest.permission.RECORD_AUDIO))
            } else {
                startRecording()
            }
        }
    }

    private fun startRecording() {
        // The input bar is swapped for the recording bar only in onSuccess, so a failed start
        // leaves the UI unchanged.
        voiceRecorder.start(
            onSuccess = {
                binding.clInputBar.visibility = View.GONE
                binding.recordingBar.visibility = View.VISIBLE
                binding.tvRecordingTime.text = "00:00"

                binding.btnRecordVoice.animate()
                    .scaleX(1.25f).scaleY(1.25f).setDuration(300)
                    .withEndAction {
                        // A one-time pulse: grow to 1.25x for 300ms, then shrink back for another
                        // 300ms.
                        binding.btnRecordVoice.animate().scaleX(1.0f).scaleY(1.0f).setDuration(300).start()
                    }.start()

                val startTime = System.currentTimeMillis()
                recordingTimerJob = lifecycleScope.launch {
                    // نمایش زمان سپری‌شده از شروع ضبط
                    while (isActive && voiceRecorder.isRecording) {
                        // Elapsed time comes from the wall clock, not from counting ticks, so late
                        // delays don't make the label drift. Example: 75 s shows "01:15".
                        val elapsedSec = (System.currentTimeMillis() - startTime) / 1000
                        binding.tvRecordingTime.text = String.format("%02d:%02d", elapsedSec / 60, elapsedSec % 60)
                        // The loop ends once the recorder stops or the job is cancelled by stop or
                        // cancel.
                        delay(1000)
                    }
                }
            },
            onError = { Toast.makeText(this, getString(R.string.chat_recording_error), Toast.LENGTH_SHORT).show() }
        )
    }

    private fun stopRecording() {
        val file = voiceRecorder.stop()
        recordingTimerJob?.cancel()

        binding.recordingBar.visibility = View.GONE
        binding.clInputBar.visibility = View.VISIBLE
        binding.btnRecordVoice.clearAnimation()

        // Files of 1000 bytes or less are treated as too short and deleted instead of sent.
        if (file != null && file.exists() && file.length() > 1000) {
            // ابتدا مدت زمان واقعی فایل صوتی را با MediaMetadataRetriever می‌خوانیم
            val extracted = try {
                val retriever = MediaMetadataRetriever()
                retriever.setDataSource(file.absolutePath)
                val durationMsStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                // The metadata value is milliseconds as text. A missing or unparsable value
                // becomes 0, which selects the UI fallback below.
                val extractedDurationMs = durationMsStr?.toIntOrNull() ?: 0
                retriever.release()
                extractedDurationMs
            } catch (e: Exception) { 0 }

            val durationText = if (extracted > 0) {
                // Example: 83500 ms becomes 83 s, shown as "01:23". Fractions of a second are
                // dropped.
                val totalSec = extracted / 1000
                String.format("%02d:%02d", totalSec / 60, totalSec % 60)
            } else {
                // Fallback: از tvRecordingTime استفاده کن
                val uiText = binding.tvRecordingTime.text.toString().trim()
                // Falls back to the timer label; if that has no colon, "00:01" is used.
                if (uiText.isNotEmpty() && uiText.contains(":")) uiText else "00:01"
            }

            AppLog.d("ChatActivity", "voice file ready ${file.absolutePath} size=${file.length()} duration=$durationText replyTo=$replyToId")

            // پارامترهای reply قبل از sendMedia کپی و سپس پاک‌سازی شوند
            val currentReplyId = replyToId
            replyToId = null
            binding.replyBar.visibility = View.GONE

            // The voice note is sent with a fixed audio/aac type, the formatted duration and the
            // captured reply id.
            viewModel.sendMedia(file, "audio/aac", durationText, currentReplyId)
        } else {
            Toast.makeText(this, "زمان ویس خیلی کوتاه است", Toast.LENGTH_SHORT).show()
            // This delete covers both a null result and a file that exists but is too small.
            file?.delete()
        }
    }

    private fun cancelRecording() {
        // The timer is also cancelled here, so a later stop can't leave it running.
        voiceRecorder.cancel()
        recordingTimerJob?.cancel()
        binding.recordingBar.visibility = View.GONE
        binding.clInputBar.visibility = View.VISIBLE
        binding.btnRecordVoice.clearAnimation()
        Toast.makeText(this, getString(R.string.chat_recording_cancelled), Toast.LENGTH_SHORT).show()
    }

    private fun handlePickedMedia(uri: Uri) {
        // Resolver queries, copying and file checks run on IO. Each UI step switches back with
        // withContext(Main).
        lifecycleScope.launch(Dispatchers.IO) {
            // دریافت mimeType از ContentResolver
            val mimeFromResolver = try { contentResolver.getType(uri) ?: "" } catch (e: Exception) { "" }
            val file = uriToFile(uri)

            // A null, missing or zero-byte copy means the source couldn't be read.
            if (file == null || !file.exists() || file.length() == 0L) {
                withContext(Dispatchers.Main) {
                    // نمایش پیام خطا
                    onPickedMediaUnreadable()
                }
                return@launch
            }

            // The extension is lowercased, so "MP4" matches as well.
            val ext = file.extension.lowercase()
            // تشخیص نوع از mimeType content:// و extension فایل
            val isVideo = mimeFromResolver.contains("video") ||
                    ext in listOf("mp4", "mkv", "webm", "3gp", "mov", "m4v")
            val isAudio = mimeFromResolver.contains("audio") ||
                    ext in listOf("mp3", "aac", "m4a", "ogg", "wav", "opus")

            // محدودیت حجم 100MB برای فایل
            val maxMediaBytes = 100L * 1024L * 1024L // 100MB
            // The limit is 104,857,600 bytes. The file has already been copied in full at this
            // point, so the copy is deleted before returning.
            if (file.length() > maxMediaBytes) {
                file.delete()
                withContext(Dispatchers.Main) { showFileTooLarge() }
                return@launch
            }

            if (isVideo) {
                // Caches the local video's thumbnail data before sending; this runs on the IO
                // thread.
                VideoThumbnailHelper.preCacheLocalVideo(this@ChatActivity, file)
            }

            // mimeType مناسب برای ارسال به API
            val finalMime = when {
                // Video is checked before audio, so a file matching both counts as video. Every
                // video is sent as video/mp4, even mkv or webm. Audio maps mp3 to audio/mpeg, aac
                // to audio/aac and everything else to audio/mp4. Anything that is neither is sent
                // as image/jpeg, whatever its real format.
                isVideo -> "video/mp4"
                isAudio -> when (ext) { "mp3" -> "audio/mpeg"; "aac" -> "audio/aac"; else -> "audio/mp4" }
                else -> "image/jpeg"
            }

            withContext(Dispatchers.Main) {
                // Back on the main thread, because sending reads and clears replyToId and hides
                // the reply bar.
                sendPickedMedia(file, finalMime)
            }
        }
    }

    private fun onPickedMediaUnreadable() {
        Toast.makeText(this, "خواندن فایل انتخاب‌شده ممکن نشد", Toast.LENGTH_SHORT).show()
    }

    private fun showFileTooLarge() {
        Toast.makeText(this, "حجم فایل بیشتر از ۱۰۰ مگابایت است", Toast.LENGTH_SHORT).show()
    }

    private fun sendPickedMedia(file: File, mimeType: String) {
        val currentReplyId = replyToId
        replyToId = null
        binding.replyBar.visibility = View.GONE
        // Picked media carries no duration text, unlike voice notes.
        viewModel.sendMedia(file, mimeType, null, currentReplyId)
    }

    /**
     * Copies the content into cacheDir and names it after DISPLAY_NAME, or else the last path
     * segment if it contains a dot, or else "temp_media". It returns null if the stream can't be
     * opened or any step throws.
     */
    private fun uriToFile(uri: Uri): File? {
        return try {
            val nameFromCursor = contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (idx != -1) {
                        try { cursor.getString(idx) } catch (e: Exception) { null }
                    } else null
                } else null
            }
            val fallbackName = nameFromCursor?.takeIf { it.isNotBlank() }
                ?: uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.contains('.') }
                ?: "temp_media"
            // A millisecond prefix keeps repeated picks of the same name from overwriting each
            // other; photo.jpg becomes <millis>_photo.jpg.
            val safeName = "${System.currentTimeMillis()}_$fallbackName"
            val file = File(cacheDir, safeName)
            // Copies with a 64 KiB buffer. Both streams are closed by use even if the copy throws.
            contentResolver.openInputStream(uri)?.use { input: InputStream ->
                FileOutputStream(file).use { output: FileOutputStream ->
                    input.copyTo(output, bufferSize = 65536)
                }
            } ?: return null
            file
        } catch (e: Exception) {
            null
        }
    }

    private fun confirmDelete(msg: ChatMessage) {
        AlertDialog.Builder(this)
            .setMessage(getString(R.string.chat_delete_confirm))
            .setPositiveButton(getString(R.string.chat_delete_button)) { _, _ -> viewModel.deleteMessage(msg.id) }
            .setNegativeButton(getString(R.string.chat_cancel_button), null)
            .show()
    }

    private fun showForwardDialog(msg: ChatMessage) {
        // Runs on the lifecycle scope, so it is cancelled when the activity is destroyed. Without
        // a valid token it returns silently.
        lifecycleScope.launch {
            val tokenManager = TokenManager(this@ChatActivity)
            val token = tokenManager.getValidToken() ?: return@launch
            val role = tokenManager.getUserRole()

            // دریافت لیست کلاس‌ها بر اساس نقش کاربر
            val courses = try {
                // Staff roles get courses through the role-based call; everyone else gets the
                // student course list.
                if (role.isStaff()) {
                    ApiClient.fetchCoursesForRole(token, role)
                } else {
                    ApiClient.fetchStudentCourses(token)
                }
            } catch (e: Exception) {
                // A failed request is handled the same way as an empty result.
                null
            }

            if (courses.isNullOrEmpty()) {
                Toast.makeText(this@ChatActivity, getString(R.string.chat_no_class_found), Toast.LENGTH_SHORT).show()
                return@launch
            }

            // کلاس‌های در حال برگزاری؛ اگر نبود، همه‌ی کلاس‌ها به جز کلاس فعلی
            val activeClasses = courses.filter { it.status == "در حال برگزاری" }
            // When in-progress classes exist they are listed as they are, so the current class can
            // appear in the dialog.
            val otherClasses = if (activeClasses.isNotEmpty()) {
                activeClasses
            } else {
                courses.filter { it.classId != classId }
            }

            if (otherClasses.isEmpty()) {
                Toast.makeText(this@ChatActivity, getString(R.string.chat_no_other_class_found), Toast.LENGTH_SHORT).show()
                return@launch
            }

            // ساخت آرایه‌ی عنوان و حالت انتخاب‌شدن
            val titles = otherClasses.map { it.title ?: "کلاس ${it.classId}" }.toTypedArray()
            // This array is shared between the checkbox listener, which writes it, and the send
            // button, which reads it.
            val checkedItems = BooleanArray(otherClasses.size) { false }

            AlertDialog.Builder(this@ChatActivity)
                .setTitle(getString(R.string.chat_forward_title))
                .setMultiChoiceItems(titles, checkedItems) { _, which, isChecked ->
                    checkedItems[which] = isChecked
                }
                .setPositiveButton(getString(R.string.chat_send_button)) { _, _ ->
                    val selectedClasses = otherClasses.filterIndexed { index, _ -> checkedItems[index] }
                    if (selectedClasses.isEmpty()) {
                        Toast.makeText(this@ChatActivity, getString(R.string.chat_no_group_selected), Toast.LENGTH_SHORT).show()
                        return@setPositiveButton
                    }

                    // The current class is skipped, and the toast counts only the classes sent to.
                    val targets = selectedClasses.filter { it.classId != classId }
                    targets.forEach { targetClass ->
                        viewModel.forwardMessage(msg.id, targetClass.classId)
                    }

                    // The count shown is the number of classes forwarded to after the current
                    // class was removed.
                    Toast.makeText(this@ChatActivity, getString(R.string.chat_forward_success, targets.size), Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(getString(R.string.chat_cancel_button), null)
                .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Polling is stopped here again, and the recorder and player are released when the
        // activity goes away.
        viewModel.stopPolling()
        voiceRecorder.release()
        voicePlayer.release()
    }

    /**
     * With the default false nothing is skipped. MediaPlayer.create returns null if the sound
     * can't be loaded, and the player releases itself when playback completes.
     */
    private fun playNotificationSound(isSend: Boolean = false) {
        if (isSend) return
        try {
            val resId = R.raw.msg_incoming
            val mediaPlayer = MediaPlayer.create(this, resId)
            mediaPlayer?.setOnCompletionListener { it.release() }
            mediaPlayer?.start()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun saveImageToGallery(msg: ChatMessage) {
        val url = msg.fileUrl ?: return

        // Video is detected by the type or by a .mp4 or .mkv suffix; any other URL is saved as an
        // image.
        val isVideo = msg.type == "video" ||
                url.lowercase().endsWith(".mp4") ||
                url.lowercase().endsWith(".mkv")

        val ext = if (isVideo) "mp4" else "jpg"
        // The timestamp keeps names unique, and an mkv source is still saved with the .mp4
        // extension.
        val fileName = "MiviRa_${System.currentTimeMillis()}.$ext"

        try {
            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setTitle(getString(R.string.chat_saving))
                setDescription(getString(R.string.chat_action_save))
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // Saved to the public Downloads folder, with a notification shown once the
                // download finishes.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }
            val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            dm.enqueue(request)
            Toast.makeText(this, getString(R.string.chat_saving), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.chat_save_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showMediaViewerDialog(msg: ChatMessage) {
        val url = msg.fileUrl ?: return
        // Opens a full-screen dialog that shows either a zoomable image or an ExoPlayer view for
        // the same URL.
        val dialog = Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.dialog_media_viewer)
        val zoomImg = dialog.findViewById<ZoomableImageView>(R.id.zoomImageView)
        val flVideo = dialog.findViewById<FrameLayout>(R.id.flVideoContainer)
        val videoPlayer = dialog.findViewById<PlayerView>(R.id.videoViewer)
        val pbLoading = dialog.findViewById<ProgressBar>(R.id.pbViewerLoading)
        val closeBtn = dialog.findViewById<ImageButton>(R.id.btnViewerClose)
        val downloadBtn = dialog.findViewById<ImageButton>(R.id.btnViewerDownload)
        val pbDownload = dialog.findViewById<ProgressBar>(R.id.pbViewerDownload)
        val senderName = dialog.findViewById<TextView>(R.id.tvViewerTitle)
        senderName.text = msg.senderName ?: getString(R.string.chat_group_default)
        // These locals are captured by the dismiss listener, so closing the dialog always stops
        // and releases the player and cancels download tracking.
        var exoPlayer: ExoPlayer? = null
        var downloadJob: Job? = null

        closeBtn.setOnClickListener { dialog.dismiss() }

        dialog.setOnDismissListener {
            // Each release step has its own try, so a failure in stop still lets release and the
            // cleanup below run.
            try { exoPlayer?.stop() } catch (_: Exception) {}
            try { exoPlayer?.release() } catch (_: Exception) {}
            exoPlayer = null
            videoPlayer.player = null
            downloadJob?.cancel()
        }

        downloadBtn.setOnClickListener {
            val ext = when {
                msg.type == "video" -> "mp4"
                url.lowercase().endsWith(".mp4") || url.lowercase().endsWith(".mkv") || url.lowercase().endsWith(".webm") -> "mp4"
                else -> "jpg"
            }
            val fName = "MiviRa_${System.currentTimeMillis()}.$ext"
            try {
                val dm = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                val req = DownloadManager.Request(Uri.parse(url)).apply {
                    setTitle(fName)
                    setDescription(getString(R.string.chat_saving))
                    setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fName)
                    setAllowedOverMetered(true)
                    setAllowedOverRoaming(true)
                }
                val id = dm.enqueue(req)
                // The button shrinks, then turns invisible and is reset to full scale, and the
                // progress bar is shown at 0 in its place.
                downloadBtn.animate().scaleX(0.7f).scaleY(0.7f).setDuration(150).withEndAction {
                    downloadBtn.visibility = View.INVISIBLE
                    downloadBtn.scaleX = 1f; downloadBtn.scaleY = 1f
                    pbDownload.visibility = View.VISIBLE; pbDownload.progress = 0
                }.start()
                // Cancels any earlier tracking job, so only one loop drives the shared progress
                // bar.
                downloadJob?.cancel()
                downloadJob = lifecycleScope.launch {
                    trackDownload(id, dm, pbDownload, downloadBtn, this@ChatActivity)
                }
            } catch (_: Exception) {
                pbDownload.visibility = View.GONE
                downloadBtn.visibility = View.VISIBLE
                Toast.makeText(this, getString(R.string.chat_save_failed), Toast.LENGTH_SHORT).show()
            }
        }

        // Detected by the type or by a .mp4, .mkv or .webm suffix; anything else is shown as an
        // image.
        val isVideo = msg.type == "video" ||
                url.lowercase().endsWith(".mp4") || url.lowercase().endsWith(".mkv") || url.lowercase().endsWith(".webm")

        if (!isVideo) {
            zoomImg.visibility = View.VISIBLE
            flVideo.visibility = View.GONE
            // The dialog opens before the image has loaded; the listener hides the spinner when
            // loading succeeds or fails.
            Glide.with(this).load(url)
                .listener(imageLoadListener(pbLoading, this))
                .into(zoomImg)
            dialog.show()
            Immersive.applyToDialog(dialog)
            return
        }

        flVideo.visibility = View.VISIBLE
        zoomImg.visibility = View.GONE
        pbLoading.visibility = View.VISIBLE

        try {
            // Builds the data source factory from VideoCache, so repeated viewing of the same URL
            // can be read from the cache.
            val cacheDataSourceFactory = VideoCache.buildDataSourceFactory(this)
            val mediaSourceFactory = DefaultMediaSourceFactory(cacheDataSourceFactory)

            val player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(mediaSourceFactory)
                .build()

            val mediaUri = try {
                val f = File(url)
                // fileUrl may be a local path, for example for media just sent; an existing file
                // is played through a file Uri, and anything else is parsed as a URL.
                if (f.exists()) Uri.fromFile(f) else Uri.parse(url)
            } catch (e: Exception) {
                Uri.parse(url)
            }

            val mediaItem = MediaItem.fromUri(mediaUri)

            player.setMediaItem(mediaItem)
            player.addListener(playerListener(pbLoading, url, this))
            player.prepare()
            // Playback starts as soon as the player is prepared, without a tap.
            player.playWhenReady = true
            exoPlayer = player

            videoPlayer.player = player
            videoPlayer.useController = true
            videoPlayer.controllerAutoShow = true
            videoPlayer.controllerHideOnTouch = true
            // Controls hide 3.5 s after the last touch.
            videoPlayer.setControllerShowTimeoutMs(3500)
        } catch (e: Exception) {
            // The dialog is still shown on failure, so the user can close it or use download.
            pbLoading.visibility = View.GONE
            AppLog.e("ChatActivity", "video player init error", e)
            Toast.makeText(this, "خطا در پخش ویدیو", Toast.LENGTH_SHORT).show()
        }
        dialog.show()
        Immersive.applyToDialog(dialog)
    }

    /**
     * Both callbacks return false, so Glide still sets the image or runs its normal failure
     * handling.
     */
    private fun imageLoadListener(progressBar: ProgressBar, activity: ChatActivity) = object : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
            progressBar.visibility = View.GONE
            Toast.makeText(activity, "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show()
            return false
        }

        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
            progressBar.visibility = View.GONE
            return false
        }
    }

    private fun playerListener(progressBar: ProgressBar, url: String, activity: ChatActivity) = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            when (playbackState) {
                // The spinner follows buffering: shown while buffering, hidden once playback is
                // ready or has ended.
                Player.STATE_BUFFERING -> progressBar.visibility = View.VISIBLE
                Player.STATE_READY, Player.STATE_ENDED -> progressBar.visibility = View.GONE
            }
        }

        override fun onPlayerError(error: PlaybackException) {
            progressBar.visibility = View.GONE
            AppLog.e("ChatActivity", "video playback error $url", error)
            Toast.makeText(activity, "خطا در پخش ویدیو", Toast.LENGTH_SHORT).show()
        }
    }

    // پیگیری پیشرفت دانلود تا پایان یا خطا
    private suspend fun trackDownload(downloadId: Long, dm: DownloadManager, progressBar: ProgressBar, button: ImageButton, activity: ChatActivity) {
        // Polls every 500ms. A status of -1 means no row was found for the id and counts as a
        // failure. The loop ends only on success, failure or cancellation at delay.
        while (true) {
            var status = -1
            var percent = 0
            dm.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
                if (cursor.moveToFirst()) {
                    status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    val done = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                    // The guard skips the percentage until a positive total is known. Example: 3
                    // MB of 12 MB gives 25.
                    if (total > 0) percent = (done * 100 / total).toInt()
                }
            }
            when (status) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    progressBar.visibility = View.GONE
                    button.visibility = View.VISIBLE
                    return
                }
                DownloadManager.STATUS_FAILED, -1 -> {
                    progressBar.visibility = View.GONE
                    button.visibility = View.VISIBLE
                    Toast.makeText(activity, activity.getString(R.string.chat_save_failed), Toast.LENGTH_SHORT).show()
                    return
                }
                else -> progressBar.progress = percent
            }
            delay(500)
        }
    }
}
