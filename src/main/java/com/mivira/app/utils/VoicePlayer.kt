/*
 * Plays one audio item at a time through ExoPlayer, keyed by a caller-supplied id, and reports
 * back through the constructor callbacks: the duration once ready, progress about every 100 ms on
 * the main thread, completion, and a fixed error message. play starts a new item after tearing
 * down any earlier one, or stops when given the id already playing. stop releases the player, the
 * progress job and the id. release also cancels the coroutine scope. Without a context, play only
 * reports an error.
 */
package com.mivira.app.utils

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VoicePlayer(
    private val onProgress: (current: Int, total: Int) -> Unit,
    private val onCompletion: () -> Unit,
    private val onPrepared: ((duration: Int) -> Unit)? = null,
    private val onError: ((message: String) -> Unit)? = null,
    private val context: Context? = null
) {
    private var exoPlayer: ExoPlayer? = null
    private var progressJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    var currentPlayingId: Long? = null
        private set

    var isLoading: Boolean = false
        private set

    fun play(id: Long, url: String, startProgress: Int = 0) {
        // A second call with the playing id acts as a toggle. stop clears currentPlayingId, so a
        // third call with that id starts playback again.
        if (currentPlayingId == id) {
            stop()
            return
        }

        // Tearing down first means at most one ExoPlayer and one progress job are held.
        stop()
        currentPlayingId = id
        isLoading = true

        val ctx = context
        if (ctx == null) {
            isLoading = false
            onError?.invoke("خطا در پخش ویس")
            return
        }

        try {
            val player = ExoPlayer.Builder(ctx).build()
            val mediaItem = MediaItem.fromUri(Uri.parse(url))
            player.setMediaItem(mediaItem)
            player.addListener(object : Player.Listener {
                // The start seek is made once; a later READY (after a rebuffer or a user seek)
                // keeps the position.
                private var startPending = startProgress > 0

                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            isLoading = false
                            val duration = player.duration
                            // ExoPlayer reports C.TIME_UNSET while the length is unknown, so such
                            // items are given 0 and skip the start seek.
                            val durationMs = if (duration > 0 && duration != C.TIME_UNSET) {
                                duration.toInt()
                            } else {
                                0
                            }
                            if (durationMs > 0 && startPending) {
                                startPending = false
                                // startProgress is a percentage of the length: 25 on a 60000 ms
                                // item gives 15000 ms. The Long multiply keeps large durations
                                // from overflowing Int.
                                val seekPos = (startProgress.toLong() * durationMs) / 100
                                player.seekTo(seekPos)
                            }
                            onPrepared?.invoke(durationMs)
                            // READY can arrive again after buffering. startProgressUpdate cancels
                            // any earlier job, so only one polling loop runs.
                            startProgressUpdate()
                        }
                        Player.STATE_ENDED -> {
                            isLoading = false
                            // currentPlayingId stays set after the end, so a later play with the
                            // same id takes the stop branch.
                            player.stop()
                            onCompletion()
                        }
                        else -> Unit
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    isLoading = false
                    AppLog.e("VoicePlayer", "ExoPlayer error url=$url ${error.errorCode} ${error.message}", error)
                    onError?.invoke("خطا در پخش ویس")
                    stop()
                }
            })
            player.prepare()
            player.playWhenReady = true
            exoPlayer = player
        } catch (e: Exception) {
            isLoading = false
            AppLog.e("VoicePlayer", "play exception url=$url", e)
            onError?.invoke("خطا در پخش ویس")
            stop()
        }
    }

    fun stop() {
        progressJob?.cancel()
        progressJob = null
        try {
            // An exception from stop is swallowed so that release and the field resets below still
            // run.
            exoPlayer?.stop()
        } catch (_: Exception) {}
        exoPlayer?.release()
        exoPlayer = null
        currentPlayingId = null
        isLoading = false
    }

    fun seekTo(progress: Int) {
        val player = exoPlayer ?: return
        try {
            val duration = player.duration
            // This also rejects C.TIME_UNSET, which is negative, so seeks are ignored until the
            // length is known.
            if (duration <= 0) return
            // The input is clamped to 0..100: 150 on a 40000 ms item seeks to 40000. onProgress
            // fires at once, without waiting for the next poll.
            val seekPosition = (progress.coerceIn(0, 100).toLong() * duration) / 100
            player.seekTo(seekPosition)
            onProgress(seekPosition.toInt(), duration.toInt())
        } catch (e: Exception) {
            AppLog.e("VoicePlayer", "seekTo exception", e)
        }
    }

    private fun startProgressUpdate() {
        progressJob?.cancel()
        progressJob = scope.launch {
            // Progress is reported only while the player is playing and its duration is positive.
            // Paused or buffering ticks report nothing.
            while (isActive && currentPlayingId != null) {
                val player = exoPlayer
                if (player != null && player.isPlaying) {
                    try {
                        val duration = player.duration
                        val total = if (duration > 0) duration.toInt() else 0
                        val current = player.currentPosition.toInt()
                        if (total > 0) {
                            onProgress(current, total)
                        }
                    } catch (_: Exception) {}
                }
                delay(100)
                // Ends the loop once stop has nulled the player, even if the job was not yet
                // cancelled.
                if (exoPlayer == null) break
            }
        }
    }

    fun release() {
        stop()
        // After the scope is cancelled, startProgressUpdate's launches no longer run, so no
        // further progress updates would arrive.
        scope.cancel()
    }
}
