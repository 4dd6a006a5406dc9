/*
 * Binds chat messages of text, image, video and voice kinds into one shared row layout through a
 * ListAdapter that diffs rows by id and content. A full bind switches the row's media, voice and
 * text sections on or off and sets its colors, listeners and bubble corners. A bind carrying
 * PAYLOAD_PLAYING only reruns updateVoiceUI on voice rows. Voice durations and progress live in
 * two id-keyed maps shared by the public setters, the background metadata lookup and the binds;
 * callers change playingId, loadingId or progress and then notify the row with PAYLOAD_PLAYING so
 * it redraws. Long-presses open a bottom sheet whose actions, like play, seek, retry and media
 * taps, go out through the constructor callbacks.
 */
package com.mivira.app.adapters

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.card.MaterialCardView
import com.mivira.app.R
import com.mivira.app.TokenManager
import com.mivira.app.models.ChatMessage
import com.mivira.app.utils.VideoThumbnailHelper

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only onVoicePlayClick is required; every other callback defaults to a no-op, so a screen that
 * passes none of them still binds rows, but menu actions, seeks, media taps and retries then do
 * nothing.
 */
class MessagesAdapter(
    private val onVoicePlayClick: (ChatMessage) -> Unit,
    private val onCopy: (ChatMessage) -> Unit = {},
    private val onReply: (ChatMessage) -> Unit = {},
    private val onForward: (ChatMessage) -> Unit = {},
    private val onEdit: (ChatMessage) -> Unit = {},
    private val onDelete: (ChatMessage) -> Unit = {},
    private val onSeek: (ChatMessage, Int) -> Unit = { _, _ -> },
    private val onSaveImage: (ChatMessage) -> Unit = {},
    private val onMediaClick: (ChatMessage) -> Unit = {},
    private val onRetry: (ChatMessage) -> Unit = {}
) : ListAdapter<ChatMessage, MessagesAdapter.MessageViewHolder>(DIFF) {

    companion object {
        /**
         * areItemsTheSame matches rows by id, so a message whose fields change is updated in place
         * rather than removed and reinserted; areContentsTheSame uses ChatMessage equality to
         * decide whether that row is rebound.
         */
        val DIFF = object : DiffUtil.ItemCallback<ChatMessage>() {
            override fun areItemsTheSame(a: ChatMessage, b: ChatMessage): Boolean = a.id == b.id
            override fun areContentsTheSame(a: ChatMessage, b: ChatMessage): Boolean = a == b
        }
        /**
         * Payload marker for partial rebinds: a notify carrying it redraws only the voice controls
         * of voice rows and leaves non-voice rows untouched.
         */
        const val PAYLOAD_PLAYING = "PAYLOAD_PLAYING"
    }

    // Id of the voice message now playing, and below it the one whose audio is loading;
    // updateVoiceUI compares each row's id against them, so setting them redraws nothing until the
    // row is rebound, for example through notifyItemChanged with PAYLOAD_PLAYING.
    var playingId: Long? = null
    var loadingId: Long? = null

    private var lastAnimatedPosition = -1
    // Id of the voice row whose seek bar the user is dragging; while it is set, updateVoiceUI
    // leaves that bar's position alone so incoming progress updates don't pull the thumb away from
    // the finger.
    private var seekingId: Long? = null

    // Voice duration (ms), keyed by message ID
    private val voiceDurations = mutableMapOf<Long, Int>()

    // Voice playback progress (ms), keyed by message ID
    private val voiceProgress = mutableMapOf<Long, Int>()

    // Coroutine scope for background duration lookups
    private val scope = CoroutineScope(Dispatchers.Main)

    /** Update voice duration for a message */
    fun setVoiceDuration(msgId: Long, durationMs: Int) {
        // Overwrites any duration cached earlier, including one read from file metadata.
        voiceDurations[msgId] = durationMs
    }

    /** Update voice playback progress for a message */
    fun setVoiceProgress(msgId: Long, currentMs: Int, totalMs: Int) {
        // Progress updates also refresh the duration, so the total used by the percent and by the
        // label follows the player.
        voiceDurations[msgId] = totalMs
        voiceProgress[msgId] = currentMs
    }

    /** Get progress percent (0-100) for a voice message */
    fun getVoiceProgressPercent(msgId: Long): Int {
        // Missing entries count as zero, so a message with no known duration reports 0; with 30000
        // ms played of 120000 ms the result is 30000*100/120000 = 25, clamped to 0..100.
        val total = voiceDurations[msgId] ?: 0
        val progress = voiceProgress[msgId] ?: 0
        return if (total > 0) (progress * 100 / total).coerceIn(0, 100) else 0
    }

    /** Clear progress for a message */
    fun clearVoiceProgress(msgId: Long) {
        // Only the progress is dropped; the cached duration stays, so the row falls back to
        // showing the total alone.
        voiceProgress.remove(msgId)
    }

    // ── Helper: Format milliseconds to MM:SS ──
    private fun formatTime(ms: Int): String {
        // Adding 500 rounds to the nearest second: 59500 ms becomes 60 s and prints 01:00, while
        // 59499 ms becomes 59 s and prints 00:59.
        val totalSec = (ms + 500) / 1000
        return String.format("%02d:%02d", totalSec / 60, totalSec % 60)
    }

    // Reads a duration from message text, either as min:sec or as a bare number of seconds: "1:05"
    // gives 65000 and "45" gives 45000, while "0:00", "0", text with more than one colon and
    // non-numeric parts give null.
    private fun parseTimeToMs(text: String?): Int? {
        if (text.isNullOrBlank()) return null
        val value = text.trim()
        return when {
            value.contains(":") -> {
                val parts = value.split(":")
                if (parts.size == 2) {
                    val min = parts[0].toIntOrNull() ?: return null
                    val sec = parts[1].toIntOrNull() ?: return null
                    (((min * 60) + sec) * 1000).takeIf { it > 0 }
                } else null
            }
            else -> value.toIntOrNull()?.takeIf { it > 0 }?.let { it * 1000 }
        }
    }

    /**
     * Fire-and-forget async duration fetch. Caches the result and
     * refreshes the row with PAYLOAD_PLAYING.
     */
    private fun fetchDurationAsync(msgId: Long, fileUrl: String, holder: MessageViewHolder) {
        // Skips the lookup once any duration is cached for the message, and for blank URLs.
        if (voiceDurations.containsKey(msgId)) return
        if (fileUrl.isBlank()) return

        // Metadata is read on the IO dispatcher because setDataSource on a URL can block on the
        // network.
        scope.launch(Dispatchers.IO) {
            val durationMs = try {
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(fileUrl, HashMap<String, String>())
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toIntOrNull()
                } finally {
                    // The retriever is released even when setDataSource or extraction throws; any
                    // exception just yields null, and nothing is cached.
                    retriever.release()
                }
            } catch (_: Exception) {
                null
            }
            // Zero, missing or unparsable durations are dropped, so a later bind may try the
            // lookup again.
            if (durationMs != null && durationMs > 0) {
                // Cache writes and the notify happen back on the main thread, where the binds also
                // read these maps.
                withContext(Dispatchers.Main) {
                    voiceDurations[msgId] = durationMs
                    // The position is taken from the holder when the lookup finishes, so the
                    // refresh goes to whatever row the holder is bound to at that moment; a holder
                    // with no position skips the refresh.
                    val position = holder.bindingAdapterPosition
                    if (position != RecyclerView.NO_POSITION) {
                        notifyItemChanged(position, PAYLOAD_PLAYING)
                    }
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────
    // ViewHolder
    // ─────────────────────────────────────────────────────
    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Each view is looked up once per inflated row and reused across rebinds, so every bind
         * must reset the visibility and listeners it changes, since a recycled holder keeps the
         * previous message's state.
         */
        val root = view.findViewById<LinearLayout>(R.id.llMessageRoot)
        val bubble = view.findViewById<MaterialCardView>(R.id.cvMessageBubble)
        val tvSender = view.findViewById<TextView>(R.id.tvSenderName)
        val llReplyQuote = view.findViewById<LinearLayout>(R.id.llReplyQuote)
        val vReplyStripe = view.findViewById<View>(R.id.vReplyStripe)
        val tvReplyQuoteName = view.findViewById<TextView>(R.id.tvReplyQuoteName)
        val tvReplyQuoteText = view.findViewById<TextView>(R.id.tvReplyQuoteText)

        // Image / Video
        val flImage = view.findViewById<FrameLayout>(R.id.flImageContainer)
        val ivImage = view.findViewById<ImageView>(R.id.ivChatMessage)
        val ivPlayOverlay = view.findViewById<ImageView>(R.id.ivPlayOverlay)
        val vVideoScrim = view.findViewById<View>(R.id.vVideoScrim)
        val ivMediaProgressIcon = view.findViewById<ImageView>(R.id.ivMediaProgressIcon)
        val ivMediaTypeIcon = view.findViewById<ImageView>(R.id.ivMediaTypeIcon)
        val llMediaProgress = view.findViewById<FrameLayout>(R.id.llMediaProgress)
        val pbMediaProgress = view.findViewById<ProgressBar>(R.id.pbMediaProgress)
        val tvMediaProgress = view.findViewById<TextView>(R.id.tvMediaProgress)
        val llFloatingImageTime = view.findViewById<LinearLayout>(R.id.llFloatingImageTime)
        val tvImageTime = view.findViewById<TextView>(R.id.tvImageTime)
        val ivImageStatus = view.findViewById<ImageView>(R.id.ivImageStatus)

        // Voice
        val llVoice = view.findViewById<LinearLayout>(R.id.llVoiceContainer)
        val btnPlay = view.findViewById<ImageButton>(R.id.btnPlayVoice)
        val seekVoice = view.findViewById<SeekBar>(R.id.seekVoice)
        val tvVoiceDuration = view.findViewById<TextView>(R.id.tvVoiceDuration)

        // Text + time/status
        val llTextAndInfo = view.findViewById<LinearLayout>(R.id.llTextAndInfo)
        val tvText = view.findViewById<TextView>(R.id.tvMessageText)
        val llNormalTimeStatus = view.findViewById<LinearLayout>(R.id.llNormalTimeStatus)
        val tvTime = view.findViewById<TextView>(R.id.tvMessageTime)
        val ivStatus = view.findViewById<ImageView>(R.id.ivMessageStatus)
    }

    // ─────────────────────────────────────────────────────
    // onCreateViewHolder
    // ─────────────────────────────────────────────────────
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MessageViewHolder {
        // Every message type uses the same layout; viewType is ignored, and the bind toggles
        // sections instead.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_chat_message, parent, false)
        return MessageViewHolder(view)
    }

    // ─────────────────────────────────────────────────────
    // onBindViewHolder (partial update support)
    // ─────────────────────────────────────────────────────
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int, payloads: MutableList<Any>) {
        // A partial bind with PAYLOAD_PLAYING touches only voice controls and leaves non-voice
        // rows as they are; any other payload list, including an empty one, falls through to
        // super, which runs the full two-argument bind.
        if (payloads.contains(PAYLOAD_PLAYING)) {
            val msg = getItem(position)
            if (msg.type == "voice") {
                updateVoiceUI(holder, msg)
            }
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    /**
     * Update voice UI elements only (play button, seekbar, duration)
     * without rebuilding the entire row. Called for partial updates.
     */
    private fun updateVoiceUI(holder: MessageViewHolder, msg: ChatMessage) {
        // Shared by partial and full binds, so it sets every voice view it touches on each call.
        val isPlaying = msg.id == playingId
        val isLoading = msg.id == loadingId
        val isFailed = msg.status == "failed"
        // A message counts as uploading while pending or while its progress is under 100, unless
        // it has failed; failed wins, so a failed message at 40% shows the failure state.
        val isUploading = msg.status == "pending" || (msg.progress < 100 && !isFailed)
        val ctx = holder.itemView.context

        // Own messages sit on the primary-colored bubble, so their text uses translucent white;
        // others use the theme's secondary text color.
        val contentColor = if (msg.isMine) Color.argb(220, 255, 255, 255) else resolveColor(ctx, R.attr.colorTextSecondary, "#6B7280")
        val errorColor = if (msg.isMine) Color.WHITE else Color.parseColor("#EF4444")
        holder.tvVoiceDuration.setTextColor(contentColor)

        // Play/Pause/Error icon
        if (isFailed) {
            // Icon precedence is failed, then loading, then playing, then idle; a failed message
            // shows the send icon, matching the play button's retry action in the full bind.
            holder.btnPlay.setImageResource(R.drawable.ic_send)
        } else if (isLoading) {
            holder.btnPlay.setImageResource(R.drawable.ic_clock)
        } else if (isPlaying) {
            holder.btnPlay.setImageResource(R.drawable.ic_pause)
        } else {
            holder.btnPlay.setImageResource(R.drawable.ic_play)
        }

        // Idle own messages get a white button with a primary-colored icon so it stands out on the
        // primary bubble; every other case inverts this to a white icon on a colored background.
        if (msg.isMine && !isPlaying && !isFailed) {
            holder.btnPlay.backgroundTintList = ColorStateList.valueOf(Color.WHITE)
            holder.btnPlay.imageTintList = ColorStateList.valueOf(resolveColor(ctx, com.google.android.material.R.attr.colorPrimary, "#6366f1"))
        } else {
            holder.btnPlay.imageTintList = ColorStateList.valueOf(Color.WHITE)
            val errColor = Color.parseColor("#EF4444")
            // Failed, playing and loading all share the same fixed color; only an idle incoming
            // message uses the primary color.
            val playBgColor = if (isFailed) errColor 
                             else if (isPlaying || isLoading) Color.parseColor("#EF4444")
                             else resolveColor(ctx, com.google.android.material.R.attr.colorPrimary, "#6366f1")
            holder.btnPlay.backgroundTintList = ColorStateList.valueOf(playBgColor)
        }

        // Update duration display
        // Priority: server-sent durationMs > cached voiceDurations > parse from msg.text ("MM:SS")
        val totalMs = (msg.durationMs ?: 0).takeIf { it > 0 }
            ?: voiceDurations[msg.id]?.takeIf { it != 0 }
            ?: parseTimeToMs(msg.text).takeIf { it != null && it > 0 }?.also {
                voiceDurations[msg.id] = it // cache for item payloads and progress
            } ?: 0
        // Progress defaults to zero, which makes the label show the total alone.
        val progressMs = voiceProgress[msg.id] ?: 0

        // States are checked in the order failed, uploading, loading, ready; the first three
        // disable and dim the seek bar and replace the time with a fixed label.
        if (isFailed) {
            holder.seekVoice.isEnabled = false
            holder.seekVoice.alpha = 0.5f
            holder.tvVoiceDuration.text = "\u0627\u0631\u0633\u0627\u0644 \u0646\u0627\u0645\u0648\u0641\u0642 - \u0636\u0631\u0628\u0647 \u0628\u0631\u0627\u06cc \u0627\u0631\u0633\u0627\u0644 \u062f\u0648\u0628\u0627\u0631\u0647"
            // The failure label uses the error color, overriding the content color set above.
            holder.tvVoiceDuration.setTextColor(errorColor)
        } else if (isUploading) {
            holder.seekVoice.isEnabled = false
            holder.seekVoice.alpha = 0.5f
            // Progress 40 shows "40%"; a progress of 0 or less shows an ellipsis.
            val progressText = if (msg.progress > 0) "${msg.progress}%" else "..."
            holder.tvVoiceDuration.text = "\u062f\u0631 \u062d\u0627\u0644 \u0627\u0631\u0633\u0627\u0644 $progressText"
        } else if (isLoading) {
            holder.seekVoice.isEnabled = false
            holder.seekVoice.alpha = 0.5f
            holder.tvVoiceDuration.text = "\u062f\u0631 \u062d\u0627\u0644 \u0628\u0627\u0631\u06af\u0630\u0627\u0631\u06cc..."
        } else {
            holder.seekVoice.isEnabled = true
            holder.seekVoice.alpha = 1f
            if (totalMs > 0) {
                // Show progress/total once playback has progressed, else total
                if (seekingId != msg.id) {
                    val max = totalMs
                    // Skipped while this row is dragged. The bar runs 0..100: 30000 ms played of
                    // 120000 ms gives 25, and the Long product keeps progressMs*100 from
                    // overflowing Int on long recordings.
                    val percent = if (max > 0) ((progressMs.toLong() * 100) / max).toInt() else 0
                    holder.seekVoice.progress = percent.coerceIn(0, 100)
                }
                
                // With 30000 ms played of 120000 ms the label reads 00:30 / 02:00; before playback
                // it reads 02:00.
                if (progressMs > 0) {
                    holder.tvVoiceDuration.text = "${formatTime(progressMs)} / ${formatTime(totalMs)}"
                } else {
                    holder.tvVoiceDuration.text = formatTime(totalMs)
                }
            } else {
                // With no known duration the bar resets to 0 and the label shows 00:00 until a
                // server, cached, parsed or fetched duration arrives.
                if (seekingId != msg.id) {
                    holder.seekVoice.progress = 0
                }
                holder.tvVoiceDuration.text = "00:00"
            }
        }
    }

    // ─────────────────────────────────────────────────────
    // onBindViewHolder (full bind)
    // ─────────────────────────────────────────────────────
    override fun onBindViewHolder(holder: MessageViewHolder, position: Int) {
        // Full bind: every section either sets or resets its views, because a recycled holder
        // still carries the previous message's visibility, listeners and sizes.
        val msg = getItem(position)
        val isMine = msg.isMine
        val ctx = holder.itemView.context

        // ── Dynamic colors from theme attributes ──
        val primaryColor = resolveColor(ctx, com.google.android.material.R.attr.colorPrimary, "#6366f1")
        // Colors come from the current theme, with fixed fallbacks when an attribute is missing or
        // is not a color literal.
        val inputBgColor = resolveColor(ctx, R.attr.colorInputBg, "#F3F4F6")
        val textPrimaryColor = resolveColor(ctx, R.attr.colorTextPrimary, "#1F2937")
        val textOnPrimaryColor = Color.WHITE
        val textOnPrimaryMuted = Color.argb(200, 255, 255, 255)
        val textSecondaryColor = resolveColor(ctx, R.attr.colorTextSecondary, "#9CA3AF")

        // ── Alignment & bubble colors ──
        holder.root.gravity = if (isMine) Gravity.END else Gravity.START
        // Own messages align to the end edge on the primary color; others align to the start edge
        // on the input background color.
        holder.bubble.setCardBackgroundColor(if (isMine) primaryColor else inputBgColor)
        holder.tvText.setTextColor(if (isMine) textOnPrimaryColor else textPrimaryColor)
        holder.tvTime.setTextColor(if (isMine) textOnPrimaryMuted else textSecondaryColor)
        holder.tvReplyQuoteText.setTextColor(if (isMine) textOnPrimaryMuted else textSecondaryColor)

        // ── Sender name (incoming messages only) ──
        if (!isMine) {
            // Sender names appear only on incoming messages; a missing name uses a fixed label,
            // and a missing role is passed as "student", which getRoleColor maps to its default
            // color.
            holder.tvSender.visibility = View.VISIBLE
            holder.tvSender.text = msg.senderName ?: "\u06a9\u0627\u0631\u0628\u0631"
            holder.tvSender.setTextColor(getRoleColor(msg.roleKey ?: "student"))
        } else {
            holder.tvSender.visibility = View.GONE
        }

        // ── Reply quote ──
        val replyId = msg.replyTo
        // Both null and 0 mean the message is not a reply.
        if (replyId != null && replyId != 0L) {
            holder.llReplyQuote.visibility = View.VISIBLE
            // The quoted message is found by a linear search of the loaded list; if it is not
            // there, fixed labels are shown instead.
            val replied = currentList.find { it.id == replyId }
            if (replied != null) {
                holder.tvReplyQuoteName.text = replied.senderName ?: "\u06a9\u0627\u0631\u0628\u0631"
                holder.tvReplyQuoteName.setTextColor(getRoleColor(replied.roleKey ?: "student"))
                // Real text wins over type: a reply to an image captioned "hi" previews "hi",
                // while one whose text is just "[image]" falls to the image label; text is trimmed
                // and cut to 60 chars.
                val previewText = when {
                    !replied.text.isNullOrBlank() && replied.text.trim() !in listOf("[image]", "[voice]", "[video]", "{image}", "{voice}", "{video}") -> replied.text.trim().take(60)
                    replied.type == "image" -> "\ud83d\udcf7 \u062a\u0635\u0648\u06cc\u0631"
                    replied.type == "video" || replied.text?.trim() in listOf("[video]", "{video}") -> "\ud83c\udfac \u0648\u06cc\u062f\u06cc\u0648"
                    replied.type == "voice" -> "\ud83c\udf99 \u067e\u06cc\u0627\u0645 \u0635\u0648\u062a\u06cc"
                    else -> replied.text?.take(60) ?: "\u067e\u06cc\u0627\u0645"
                }
                holder.tvReplyQuoteText.text = previewText
            } else {
                holder.tvReplyQuoteName.text = "\u067e\u06cc\u0627\u0645"
                holder.tvReplyQuoteName.setTextColor(getRoleColor("student"))
                holder.tvReplyQuoteText.text = "\u062f\u0631 \u067e\u0627\u0633\u062e \u0628\u0647 \u067e\u06cc\u0627\u0645"
            }
        } else {
            holder.llReplyQuote.visibility = View.GONE
        }

        // ── Media / Voice / Text content ──
        val isMessageTextJustTag = msg.text?.trim() in listOf("[image]", "[voice]", "[video]", "{image}", "{voice}", "{video}")
        val isMsgImage = msg.type == "image"
        val isMsgVideo = msg.type == "video" || msg.text?.trim() in listOf("[video]", "{video}") || msg.fileUrl?.lowercase(Locale.ROOT)?.let { it.endsWith(".mp4") || it.endsWith(".mkv") || it.endsWith(".webm") || it.contains("video") } == true
        val isMsgImageOrVideo = isMsgImage || isMsgVideo
        val isMsgVoice = msg.type == "voice"
        // Show text for all non-voice messages unless it is only a media placeholder tag
        val shouldShowText = !msg.text.isNullOrBlank() && !isMessageTextJustTag && !isMsgVoice

        // Image and video share one frame; voice has its own container.
        holder.flImage.visibility = if (isMsgImageOrVideo) View.VISIBLE else View.GONE
        holder.llVoice.visibility = if (isMsgVoice) View.VISIBLE else View.GONE

        // The media section runs only when there is a URL; a media message without one takes the
        // else branch below.
        if (isMsgImageOrVideo && !msg.fileUrl.isNullOrEmpty()) {
            // Sizes are dp scaled by density: at density 2 the corner is 24 px and the fallback
            // box is 480 by 320 px.
            val cornerRadiusPx = (12 * ctx.resources.displayMetrics.density).toInt()
            val maxWidthPx = (240 * ctx.resources.displayMetrics.density).toInt()
            val maxHeightPx = (160 * ctx.resources.displayMetrics.density).toInt()
            
            // Set initial size immediately to avoid layout jumps
            val initialSize = VideoThumbnailHelper.getVideoDimensions(ctx, msg.fileUrl)?.let { (w, h) ->
                VideoThumbnailHelper.calculateMediaDisplaySize(ctx, w, h)
            } ?: Pair(maxWidthPx, maxHeightPx)
            
            // The frame is sized before loading so the row keeps a stable height; the load
            // callbacks below resize it once real dimensions are known.
            applyMediaDimensions(holder, initialSize.first, initialSize.second)

            // Video overlays
            holder.vVideoScrim.visibility = if (isMsgVideo) View.VISIBLE else View.GONE
            
            if (isMsgVideo) {
                // Videos get their thumbnail through VideoThumbnailHelper, and its callback
                // resizes the frame from the width and height it reports.
                VideoThumbnailHelper.loadThumbnail(
                    ctx,
                    holder.ivImage,
                    msg.fileUrl,
                    12
                ) { w, h ->
                    val dims = VideoThumbnailHelper.calculateMediaDisplaySize(ctx, w, h)
                    applyMediaDimensions(holder, dims.first, dims.second)
                }
            } else {
                // Images load through Glide with a center crop and rounded corners, showing the
                // attach icon while loading and on error.
                Glide.with(ctx)
                    .load(msg.fileUrl)
                    .apply(
                        RequestOptions()
                            .transform(CenterCrop(), RoundedCorners(cornerRadiusPx))
                    )
                    .listener(object : RequestListener<Drawable> {
                        // Returning false lets Glide apply the error drawable.
                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>,
                            isFirstResource: Boolean
                        ): Boolean = false

                        override fun onResourceReady(
                            resource: Drawable,
                            model: Any,
                            target: Target<Drawable>?,
                            dataSource: DataSource,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Drawables that report no intrinsic size (-1) keep the current box.
                            val tw = resource.intrinsicWidth
                            val th = resource.intrinsicHeight
                            if (tw > 0 && th > 0) {
                                val dims = VideoThumbnailHelper.calculateMediaDisplaySize(ctx, tw, th)
                                applyMediaDimensions(holder, dims.first, dims.second)
                            }
                            // Returning false lets Glide still set the drawable into the view.
                            return false
                        }
                    })
                    .placeholder(R.drawable.ic_attach)
                    .error(R.drawable.ic_attach)
                    .into(holder.ivImage)
            }

            // Pending status or progress under 100 shows the upload overlay; a message at 100 with
            // any other status shows the loaded state.
            val isUploading = msg.status == "pending" || msg.progress < 100
            if (isUploading) {
                // Show Progress/Spinner overlay
                holder.llMediaProgress.visibility = View.VISIBLE
                holder.pbMediaProgress.progress = msg.progress
                
                // Pulse the progress icon
                holder.ivMediaProgressIcon.visibility = View.VISIBLE
                // The pulse starts only when none is attached, so repeated binds during an upload
                // don't restart it; the loaded branch clears it.
                if (holder.ivMediaProgressIcon.animation == null) {
                    // Alpha runs from 0.35 to 1 over 650 ms and reverses endlessly until
                    // clearAnimation is called.
                    val anim = AlphaAnimation(0.35f, 1f).apply {
                        duration = 650
                        repeatMode = Animation.REVERSE
                        repeatCount = Animation.INFINITE
                    }
                    holder.ivMediaProgressIcon.startAnimation(anim)
                }

                // Hide percent text
                holder.tvMediaProgress.visibility = View.GONE
                
                // Hide play overlay
                holder.ivPlayOverlay.visibility = View.GONE
            } else {
                // Uploaded/Loaded state. Hide progress overlay and spinner.
                holder.ivMediaProgressIcon.clearAnimation()
                holder.llMediaProgress.visibility = View.GONE

                // Show play overlay for videos
                holder.ivPlayOverlay.visibility = if (isMsgVideo) View.VISIBLE else View.GONE
            }

            // Click opens the media
            fun openMedia() = onMediaClick(msg)
            // Both the play overlay and the image open the media through onMediaClick.
            holder.ivPlayOverlay.setOnClickListener { openMedia() }
            holder.ivImage.setOnClickListener { openMedia() }
            // The image has its own click listener, so long-presses on it and on its frame are
            // wired directly to the same menu as the bubble.
            holder.ivImage.isLongClickable = true
            holder.ivImage.setOnLongClickListener {
                showMenu(holder.bubble, msg)
                true
            }
            holder.flImage.isLongClickable = true
            holder.flImage.setOnLongClickListener {
                showMenu(holder.bubble, msg)
                true
            }

            // Pure media rows show time and status floating over the picture and hide the footer;
            // captioned media keep the footer under the caption.
            if (!shouldShowText) {
                // Pure media: show floating time and status icons on the side
                holder.llFloatingImageTime.visibility = View.VISIBLE
                holder.tvImageTime.text = msg.time
                
                // Keep normal text info container hidden
                holder.llTextAndInfo.visibility = View.GONE
                
                // Media type icon for videos once uploaded
                holder.ivMediaTypeIcon.visibility = if (isMsgVideo && !isUploading) View.VISIBLE else View.GONE
                
                // Only own messages show a delivery status icon.
                if (isMine) {
                    holder.ivImageStatus.visibility = View.VISIBLE
                    updateStatusIcon(holder.ivImageStatus, msg.status)
                } else {
                    holder.ivImageStatus.visibility = View.GONE
                }
            } else {
                // Caption exists: keep floating time/icon hidden and show normally at the bottom!
                holder.llFloatingImageTime.visibility = View.GONE
                holder.ivMediaTypeIcon.visibility = View.GONE
                holder.llTextAndInfo.visibility = View.VISIBLE
            }
        } else {
            // The frame of a recycled holder drops the other message's picture, size and upload
            // overlay; only media rows show the frame, so text and voice rows skip this.
            if (isMsgImageOrVideo) {
                Glide.with(ctx).clear(holder.ivImage)
                val density = ctx.resources.displayMetrics.density
                // Resets to the same 240 by 160 dp box used when no media size is known.
                applyMediaDimensions(holder, (240 * density).toInt(), (160 * density).toInt())
                holder.ivMediaProgressIcon.clearAnimation()
                holder.llMediaProgress.visibility = View.GONE
            }
            // These overlays are hidden on every row that takes this branch, so a recycled holder
            // shows none of them.
            holder.ivPlayOverlay.visibility = View.GONE
            holder.vVideoScrim.visibility = View.GONE
            holder.ivMediaTypeIcon.visibility = View.GONE
            holder.llFloatingImageTime.visibility = View.GONE
            // The footer is always shown here, since these rows have no floating time.
            holder.llTextAndInfo.visibility = View.VISIBLE
            
            // Handle case where it's a video message but no fileUrl was sent yet
            if (isMsgVideo && !shouldShowText) {
                holder.tvText.visibility = View.VISIBLE
                holder.tvText.text = "\ud83c\udfac \u0648\u06cc\u062f\u06cc\u0648"
            }
        }

        // ── Voice player (duration and progress) ──
        if (isMsgVoice) {
            // Voice rows first run the shared voice update, then set the colors and listeners that
            // only a full bind sets.
            updateVoiceUI(holder, msg)

            val isPlaying = msg.id == playingId
            val isLoading = msg.id == loadingId
            val isFailed = msg.status == "failed"
            val isUploading = msg.status == "pending" || (msg.progress < 100 && !isFailed)

            // SeekBar colors
            val btnAccent = if (isMine) Color.WHITE else resolveColor(ctx, com.google.android.material.R.attr.colorPrimary, "#6366f1")
            // Seek bar tints follow the bubble: white on own messages, primary on others.
            val btnSurface = if (isMine) Color.argb(70, 0, 0, 0) else Color.parseColor("#E5E7EB")
            holder.seekVoice.progressTintList = ColorStateList.valueOf(btnAccent)
            holder.seekVoice.thumbTintList = ColorStateList.valueOf(btnAccent)
            holder.seekVoice.progressBackgroundTintList = ColorStateList.valueOf(btnSurface)

            // Mic icon
            val micColor = if (isMine) Color.argb(220, 255, 255, 255) else resolveColor(ctx, R.attr.colorTextSecondary, "#6B7280")
            // The mic icon is looked up on each bind rather than held by the holder; the ?. skips
            // the tint when the layout has no such view.
            holder.itemView.findViewById<ImageView>(R.id.ivVoiceMic)?.imageTintList = ColorStateList.valueOf(micColor)

            // Set duration from server if available
            if (msg.durationMs > 0 && !voiceDurations.containsKey(msg.id)) {
                // A server duration is cached and shown only when nothing is cached yet; with no
                // duration at all and a ready, non-failed file, the else branch reads it from the
                // file's metadata in the background.
                voiceDurations[msg.id] = msg.durationMs
                holder.tvVoiceDuration.text = formatTime(msg.durationMs)
            } else if (!voiceDurations.containsKey(msg.id) && msg.fileUrl != null && !isFailed && !isUploading) {
                fetchDurationAsync(msg.id, msg.fileUrl, holder)
            }

            // Play button
            holder.btnPlay.setOnClickListener {
                // Failed messages retry from the play button; otherwise the tap goes to
                // onVoicePlayClick.
                if (isFailed) {
                    onRetry(msg)
                } else {
                    onVoicePlayClick(msg)
                }
            }

            // Seekbar gestures
            holder.seekVoice.setOnSeekBarChangeListener(null)
            // The listener captures this bind's message and states, so each bind replaces it.
            holder.seekVoice.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Only user drags seek, so the progress set by updateVoiceUI does not feed
                    // back into onSeek; failed, uploading and loading rows ignore drags.
                    if (fromUser && !isFailed && !isUploading && !isLoading) {
                        // The bar runs 0..100, the percent VoicePlayer.seekTo reads.
                        onSeek(msg, progress)
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    // Marks the drag so updateVoiceUI stops moving this bar until the finger
                    // lifts.
                    seekingId = msg.id
                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    seekingId = null
                }
            })

            // Error Bubble Tap
            if (isFailed) {
                // A failed voice bubble retries on tap; other voice rows clear the listener so a
                // recycled holder does not keep a retry action.
                holder.bubble.setOnClickListener { onRetry(msg) }
            } else {
                holder.bubble.setOnClickListener(null)
            }
        } else {
            // Non-voice rows also clear any tap listener left from a recycled voice row.
            holder.bubble.setOnClickListener(null)
        }

        // ── Text content ──
        if (shouldShowText) {
            // Captions and plain text share tvText; links are found by Linkify only after the text
            // is set.
            holder.tvText.visibility = View.VISIBLE
            holder.tvText.text = msg.text
            // Links: blue for incoming, light blue for outgoing, open in browser
            holder.tvText.setLinkTextColor(if (isMine) Color.parseColor("#C7E8FF") else Color.parseColor("#2563EB"))
            // Linkify turns web URLs into URLSpans and LinkMovementMethod makes them tappable;
            // makeLinksOpenInBrowser then swaps each span for one that opens the browser.
            Linkify.addLinks(holder.tvText, Linkify.WEB_URLS)
            holder.tvText.movementMethod = LinkMovementMethod.getInstance()
            makeLinksOpenInBrowser(holder.tvText)
            // The TextView handles touches once it has a movement method, so its long-press is
            // wired to the menu directly.
            holder.tvText.isLongClickable = true
            holder.tvText.setOnLongClickListener {
                showMenu(holder.bubble, msg)
                true
            }
        } else if (!isMsgImageOrVideo) {
            // Voice and other rows without text or media hide the text view.
            holder.tvText.visibility = View.GONE
        } else if (!msg.fileUrl.isNullOrEmpty() || !isMsgVideo) {
            // A video with no file URL yet keeps the label the media section showed.
            holder.tvText.visibility = View.GONE
        }

        // ── Time & status in the footer ──
        if (holder.llTextAndInfo.visibility == View.VISIBLE) {
            holder.tvTime.text = msg.time
            if (isMine) {
                holder.ivStatus.visibility = View.VISIBLE
                updateStatusIcon(holder.ivStatus, msg.status)
            } else {
                // Receiver: time only, no tick icon
                holder.ivStatus.visibility = View.GONE
            }
        }

        // ── CORNER RADIUS based on direction ──
        val r = holder.itemView.context.resources.displayMetrics.density
        // Three corners are 16 dp and the one on the sender's side is 4 dp: bottom-right for own
        // messages, bottom-left for others; at density 3 that is 48 and 12 px.
        val rLarge = 16 * r
        val rSmall = 4 * r
        // toBuilder keeps the rest of the card's shape and replaces only the corner sizes.
        holder.bubble.shapeAppearanceModel = holder.bubble.shapeAppearanceModel
            .toBuilder()
            .setTopLeftCornerSize(rLarge)
            .setTopRightCornerSize(rLarge)
            .setBottomLeftCornerSize(if (isMine) rLarge else rSmall)
            .setBottomRightCornerSize(if (isMine) rSmall else rLarge)
            .build()

        // ── Long-press → menu ──
        holder.bubble.setOnLongClickListener {
            // Returning true consumes the long-press so no click follows it.
            showMenu(holder.bubble, msg)
            true
        }
    }

    // ── Helpers ──

    private fun applyMediaDimensions(holder: MessageViewHolder, widthPx: Int, heightPx: Int) {
        // Each view is updated only when its size differs; reassigning layoutParams is what
        // requests a new layout, so matching sizes skip a relayout.
        if (holder.ivImage.layoutParams.width != widthPx || holder.ivImage.layoutParams.height != heightPx) {
            holder.ivImage.layoutParams.width = widthPx
            holder.ivImage.layoutParams.height = heightPx
            holder.ivImage.layoutParams = holder.ivImage.layoutParams
        }
        if (holder.flImage.layoutParams.width != widthPx || holder.flImage.layoutParams.height != heightPx) {
            holder.flImage.layoutParams.width = widthPx
            holder.flImage.layoutParams.height = heightPx
            holder.flImage.layoutParams = holder.flImage.layoutParams
        }
    }

    // Any status other than pending or failed, including null, shows the check icon.
    private fun updateStatusIcon(imageView: ImageView, status: String?) {
        when (status) {
            "pending" -> {
                imageView.setImageResource(R.drawable.ic_clock)
                imageView.alpha = 0.6f
            }
            "failed" -> {
                imageView.setImageResource(R.drawable.ic_fail)
                imageView.alpha = 1f
            }
            else -> {
                imageView.setImageResource(R.drawable.ic_check)
                imageView.alpha = 0.85f
            }
        }
    }

    /** Resolve a theme color attribute to an actual pixel color. */
    private fun resolveColor(ctx: Context, attr: Int, fallback: String): Int {
        val tv = TypedValue()
        // References are followed, and the type check accepts only color literals, whose data is
        // the ARGB value; anything else parses the fallback hex string.
        return if (ctx.theme.resolveAttribute(attr, tv, true) && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT) {
            tv.data // already an ARGB int
        } else {
            Color.parseColor(fallback)
        }
    }

    private fun showMenu(anchor: View, msg: ChatMessage) {
        val ctx = anchor.context
        // The role is read each time the menu opens; any exception while reading it counts as
        // non-staff, which hides forwarding.
        val isStaff = try {
            val tm = TokenManager(ctx)
            tm.getUserRole().isStaff()
        } catch (_: Exception) { false }
        
        // Each long-press builds a new sheet, and every action dismisses it before calling its
        // callback.
        val sheet = BottomSheetDialog(ctx)
        val sheetView = LayoutInflater.from(ctx)
            .inflate(R.layout.bottomsheet_chat_actions, null)
        sheet.setContentView(sheetView)

        sheetView.findViewById<View>(R.id.actionCopy).setOnClickListener {
            sheet.dismiss(); onCopy(msg)
        }
        sheetView.findViewById<View>(R.id.actionReply).setOnClickListener {
            sheet.dismiss(); onReply(msg)
        }

        // Save Image (only for sent image/video messages)
        val actionSave = sheetView.findViewById<View>(R.id.actionSave)
        // Saving is offered only for messages typed image or video with status "sent"; rows
        // treated as video only by URL or tag do not get it.
        if ((msg.type == "image" || msg.type == "video") && msg.status == "sent") {
            actionSave.visibility = View.VISIBLE
            actionSave.setOnClickListener {
                sheet.dismiss(); onSaveImage(msg)
            }
        } else {
            actionSave.visibility = View.GONE
        }

        // Forwarding is shown only to staff.
        val actionForward = sheetView.findViewById<View>(R.id.actionForward)
        if (isStaff) {
            actionForward.visibility = View.VISIBLE
            actionForward.setOnClickListener {
                sheet.dismiss(); onForward(msg)
            }
        } else {
            actionForward.visibility = View.GONE
        }
        
        val btnEdit = sheetView.findViewById<View>(R.id.actionEdit)
        val btnDelete = sheetView.findViewById<View>(R.id.actionDelete)
        
        // Edit and delete appear only on the user's own messages.
        if (msg.isMine) {
            btnEdit.visibility = View.VISIBLE
            btnDelete.visibility = View.VISIBLE
            btnEdit.setOnClickListener {
                sheet.dismiss(); onEdit(msg)
            }
            btnDelete.setOnClickListener {
                sheet.dismiss(); onDelete(msg)
            }
        } else {
            btnEdit.visibility = View.GONE
            btnDelete.visibility = View.GONE
        }

        sheet.show()
    }

    /** Resolve role color for sender names. */
    private fun getRoleColor(role: String): Int {
        // Any other role, including the "student" default passed by the binds, gets the last
        // color.
        return when (role) {
            "teacher" -> Color.parseColor("#3b82f6")
            "management" -> Color.parseColor("#d97706")
            else -> Color.parseColor("#a855f7")
        }
    }

    /** Replace all URL links in the TextView with spans that open in an external browser. */
    private fun makeLinksOpenInBrowser(tv: TextView) {
        // Returns when the text is not Spannable, as when Linkify found no links and left plain
        // text.
        val spannable = tv.text as? Spannable ?: return
        // Each URLSpan is replaced over the same range with the same flags.
        spannable.getSpans(0, spannable.length, URLSpan::class.java).forEach { urlSpan ->
            val start = spannable.getSpanStart(urlSpan)
            val end = spannable.getSpanEnd(urlSpan)
            val flags = spannable.getSpanFlags(urlSpan)
            val url = urlSpan.url ?: return@forEach
            val fullUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) "https://$url" else url
            spannable.removeSpan(urlSpan)
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(fullUrl))
                    // NEW_TASK lets the start work from a context that is not an activity; a
                    // failure to start, such as no browser installed, is swallowed.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        widget.context.startActivity(intent)
                    } catch (_: Exception) {
                    }
                }
            }, start, end, flags)
        }
    }
}
