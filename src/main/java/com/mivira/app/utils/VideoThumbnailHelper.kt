package com.mivira.app.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.mivira.app.R
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Video frames for chat bubbles.
 *
 * A frame is taken once per video (a local path or a server URL) with MediaMetadataRetriever and
 * kept as a small JPEG under cacheDir/video_thumbs, named after the path or URL; its width and
 * height are the video's shape. After an upload, linkVideoUrl copies the local file's frame under
 * the server URL, so the sent bubble shows it at once without reading the video over the network.
 */
object VideoThumbnailHelper {

    private const val MAX_SIDE = 480
    private val sizes = ConcurrentHashMap<String, Pair<Int, Int>>()
    /** Frames being taken, by key; read and written on the main thread only. */
    private val pending = HashMap<String, Deferred<File?>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Width and height of a video whose frame is cached; null when none is (yet). */
    fun getVideoDimensions(context: Context, url: String): Pair<Int, Int>? {
        sizes[url]?.let { return it }
        val file = thumbFile(context, url)
        if (!file.exists()) return null
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, o)
        if (o.outWidth <= 0 || o.outHeight <= 0) return null
        return Pair(o.outWidth, o.outHeight).also { sizes[url] = it }
    }

    /**
     * Bubble size in pixels for media of [width] x [height]: the shape kept, scaled to fit
     * 240dp wide and 320dp tall, no side under 100dp.
     */
    fun calculateMediaDisplaySize(context: Context, width: Int, height: Int): Pair<Int, Int> {
        val density = context.resources.displayMetrics.density
        val scale = minOf(240 * density / width, 320 * density / height)
        val min = 100 * density
        return Pair(maxOf(width * scale, min).toInt(), maxOf(height * scale, min).toInt())
    }

    /**
     * Shows the video's frame in [target] with rounded corners, taking it first when needed, and
     * then reports the video's width and height to [onSize] on the main thread.
     */
    fun loadThumbnail(context: Context, target: ImageView, url: String, cornerRadiusDp: Int, onSize: (Int, Int) -> Unit) {
        val radiusPx = (cornerRadiusDp * context.resources.displayMetrics.density).toInt()
        // A recycled row may still have an image load running into this view.
        Glide.with(context).clear(target)
        target.tag = url
        val cached = thumbFile(context, url)
        if (cached.exists()) return show(context, target, url, cached, radiusPx, onSize)
        target.setImageResource(R.drawable.bg_video_placeholder)
        val app = context.applicationContext
        scope.launch {
            val job = pending.getOrPut(url) { async(Dispatchers.IO) { extract(app, url) } }
            val file = job.await()
            pending.remove(url)
            // The row may have been rebound to another message meanwhile.
            if (file != null && target.tag == url) show(context, target, url, file, radiusPx, onSize)
        }
    }

    /** After a sent video's upload: its frame, taken from the local file, now also serves [serverUrl]. */
    fun linkVideoUrl(localPath: String, serverUrl: String, context: Context) {
        val local = thumbFile(context, localPath).takeIf { it.exists() }
            ?: extract(context, localPath) ?: return
        try {
            local.copyTo(thumbFile(context, serverUrl), overwrite = true)
        } catch (e: Exception) {
            AppLog.e("VideoThumbnail", "link failed for $serverUrl", e)
        }
    }

    /** Takes the frame of a just-picked video (blocking; called on an IO thread). */
    fun preCacheLocalVideo(context: Context, file: File) {
        extract(context, file.absolutePath)
    }

    private fun show(context: Context, target: ImageView, url: String, file: File, radiusPx: Int, onSize: (Int, Int) -> Unit) {
        try {
            Glide.with(context).load(file).transform(CenterCrop(), RoundedCorners(radiusPx)).into(target)
        } catch (e: IllegalArgumentException) {
            return  // the screen was closed meanwhile
        }
        getVideoDimensions(context, url)?.let { (w, h) -> onSize(w, h) }
    }

    /** Reads a frame of [source] (a path or an http(s) URL) and saves it as its thumbnail. */
    private fun extract(context: Context, source: String): File? {
        val out = thumbFile(context, source)
        val retriever = MediaMetadataRetriever()
        return try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                retriever.setDataSource(source, HashMap())
            } else {
                retriever.setDataSource(source)
            }
            val frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: return null
            val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(frame.width, frame.height))
            val small = if (scale < 1f) {
                Bitmap.createScaledBitmap(frame, (frame.width * scale).toInt().coerceAtLeast(1),
                    (frame.height * scale).toInt().coerceAtLeast(1), true)
            } else frame
            out.parentFile?.mkdirs()
            val tmp = File(out.path + ".tmp")
            tmp.outputStream().use { small.compress(Bitmap.CompressFormat.JPEG, 80, it) }
            tmp.renameTo(out)
            sizes[source] = Pair(small.width, small.height)
            out
        } catch (e: Exception) {
            AppLog.e("VideoThumbnail", "no frame for $source", e)
            null
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    private fun thumbFile(context: Context, key: String): File {
        val hash = MessageDigest.getInstance("SHA-1").digest(key.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(context.cacheDir, "video_thumbs/$hash.jpg")
    }
}
