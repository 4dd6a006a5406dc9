/*
 * Records microphone audio as AAC (ADTS) at 32 kbps and 16 kHz into a timestamped file in the app
 * cache dir. The calls run as start, then either stop or cancel, with isRecording guarding
 * repeated calls. stop returns the file only when at least one second has passed. Shorter takes
 * are discarded through cancel, and failures release the recorder and return null.
 */
package com.mivira.app.utils

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

class VoiceRecorder(private val context: Context) {
    private var mediaRecorder: MediaRecorder? = null
    private var audioFile: File? = null
    private var startTime: Long = 0
    var isRecording: Boolean = false
        private set

    fun start(onSuccess: (File) -> Unit, onError: (Exception) -> Unit) {
        // A start while recording returns quietly and calls neither callback.
        if (isRecording) return
        
        try {
            audioFile = File(context.cacheDir, "voice_record_${System.currentTimeMillis()}.aac")
            
            // Android S and later use the context-taking constructor. Older releases fall back to
            // the deprecated no-argument one.
            mediaRecorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }).apply {
                // MediaRecorder requires source, then format, then encoder settings, then the
                // output file, before prepare and start.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioEncodingBitRate(32000) // Low bitrate
                setAudioSamplingRate(16000)    // 16kHz
                setOutputFile(audioFile?.absolutePath)
                prepare()
                start()
            }
            startTime = System.currentTimeMillis()
            AppLog.d("VoiceRecorder", "started ${audioFile?.absolutePath}")
            // isRecording becomes true only after start succeeds. onSuccess receives the file
            // while it is still being written.
            isRecording = true
            audioFile?.let { onSuccess(it) }
        } catch (e: Exception) {
            AppLog.e("VoiceRecorder", "start failed", e)
            isRecording = false
            mediaRecorder?.release()
            mediaRecorder = null
            onError(e)
        }
    }

    fun stop(): File? {
        if (!isRecording) return null

        return try {
            val duration = System.currentTimeMillis() - startTime
            // For example, a stop 800 ms after start goes through cancel, which deletes the file,
            // and returns null.
            if (duration < 1000) {
                AppLog.w("VoiceRecorder", "Recording too short: ${duration}ms")
                cancel()
                null
            } else {
                mediaRecorder?.apply {
                    stop()
                    release()
                }
                mediaRecorder = null
                isRecording = false
                AppLog.d("VoiceRecorder", "stopped ${audioFile?.absolutePath} size=${audioFile?.length()}")
                audioFile
            }
        } catch (e: Exception) {
            AppLog.e("VoiceRecorder", "stop failed", e)
            // After a failed stop, the recorder is released and null is returned, but audioFile is
            // left as it was.
            try {
                mediaRecorder?.release()
            } catch (_: Exception) {}
            mediaRecorder = null
            isRecording = false
            null
        }
    }

    /**
     * Whether or not stopping fails, the recorder is released, state is always reset and the file
     * deleted.
     */
    fun cancel() {
        try {
            mediaRecorder?.apply {
                try { stop() } catch (_: Exception) {}
                release()
            }
        } catch (_: Exception) {
        } finally {
            mediaRecorder = null
            isRecording = false
            // audioFile is still set after a successful stop, so a later cancel or release deletes
            // the file that stop returned.
            audioFile?.delete()
            audioFile = null
        }
    }

    fun release() {
        cancel()
    }
}
