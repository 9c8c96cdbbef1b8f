/*
 * Shows a live MJPEG camera stream by reading a multipart HTTP response on an IO coroutine and
 * decoding each part into a bitmap. runStreamLoop connects, readMultipartFrames splits the byte
 * stream on the boundary marker, extractJpeg strips each part's headers, and each decoded frame is
 * posted to the attached ImageView. start() and stop() share the job and the current call: stop()
 * cancels both so the loop exits whether it is waiting or blocked on a read.
 */
package cz.pelvimex.ai.ui.cameras

import android.graphics.BitmapFactory
import android.widget.ImageView
import cz.pelvimex.ai.data.api.DuveraSentra
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

internal class MjpegStreamPlayer(
    private val streamUrl: String,
    private val authToken: String?,
) {
    // No read timeout: the MJPEG stream never ends on its own.
    private val client = DuveraSentra.uprav(OkHttpClient.Builder())
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.SECONDS)
        .build()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Volatile because the loop sets it on an IO thread while stop() reads it on the caller's
     * thread.
     */
    @Volatile private var call: Call? = null
    private var imageView: ImageView? = null

    fun attach(view: ImageView) {
        imageView = view
    }

    fun start() {
        // Calling start() again while a loop is running does nothing, so only one connection is
        // open at a time.
        if (job?.isActive == true) return
        job = scope.launch { runStreamLoop() }
    }

    fun stop() {
        job?.cancel()
        // Cancelling the call closes its connection, which ends a read blocked on the stream.
        call?.cancel()
        job = null
    }

    private suspend fun runStreamLoop() {
        // Each pass opens one connection. When it ends or fails, the loop waits 1.5 s and
        // reconnects. stop() ends the loop by cancelling the job, which makes delay throw, and
        // the call, which ends the blocking read.
        while (scope.isActive) {
            try {
                val request = Request.Builder()
                    .url(streamUrl)
                    .apply {
                        val t = authToken?.trim().orEmpty()
                        if (t.isNotEmpty()) {
                            // A token "abc" becomes "Bearer abc"; a token already starting with
                            // "bearer " in any case is sent as is.
                            val header = if (t.lowercase().startsWith("bearer ")) t else "Bearer $t"
                            header("Authorization", header)
                        }
                    }
                    .build()
                // Checked after the call is set, so a stop() that came first never leaves it open.
                client.newCall(request).also { call = it; currentCoroutineContext().ensureActive() }.execute().use { response ->
                    if (!response.isSuccessful) return@use
                    val body = response.body ?: return@use
                    val contentType = response.header("Content-Type").orEmpty()
                    // Without a boundary parameter in Content-Type, the parts are assumed to be
                    // separated by "--frame".
                    val boundary = parseBoundary(contentType) ?: "frame"
                    body.byteStream().use { stream ->
                        readMultipartFrames(stream, boundary) { jpeg ->
                            val bitmap = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return@readMultipartFrames
                            val view = imageView
                            // The bitmap is posted so setImageBitmap runs on the view's UI thread.
                            view?.post { view.setImageBitmap(bitmap) }
                        }
                    }
                }
            } catch (_: Exception) {
                // retry connection
            }
            delay(1500)
        }
    }

    private fun parseBoundary(contentType: String): String? {
        val idx = contentType.indexOf("boundary=", ignoreCase = true)
        if (idx < 0) return null
        // For "multipart/x-mixed-replace; boundary=\"myb\"" this returns myb; an empty or blank
        // value gives null.
        return contentType.substring(idx + "boundary=".length).trim().trim('"').takeIf { it.isNotBlank() }
    }

    private fun readMultipartFrames(
        input: InputStream,
        boundary: String,
        onFrame: (ByteArray) -> Unit,
    ) {
        // With boundary "frame" the marker is the 7 bytes "--frame", so a tail of 11 bytes is kept
        // below.
        val marker = "--$boundary".toByteArray()
        val maxFrameBytes = 8 * 1024 * 1024
        val buffer = ByteArrayOutputStream(256 * 1024)
        val chunk = ByteArray(16 * 1024)
        var pending = ByteArray(0)
        while (true) {
            val read = input.read(chunk)
            // End of stream returns to runStreamLoop, which waits and reconnects.
            if (read <= 0) break
            val part = chunk.copyOf(read)
            pending += part
            var start = indexOf(pending, marker, 0)
            while (start >= 0) {
                val next = indexOf(pending, marker, start + marker.size)
                if (next < 0) {
                    pending = pending.copyOfRange(start, pending.size)
                    break
                }
                val frame = pending.copyOfRange(start, next)
                extractJpeg(frame)?.let(onFrame)
                // The marker found at next begins the following part, so this search returns next
                // and the loop keeps going until no closing marker is buffered.
                start = indexOf(pending, marker, next)
            }
            // start is negative only when pending holds no marker at all.
            if (start < 0) {
                // Keep the tail so a boundary split across reads is still found.
                pending = pending.copyOfRange(max(0, pending.size - marker.size - 4), pending.size)
            } else if (pending.size > maxFrameBytes) {
                // Drop an oversized part and resynchronise on the next boundary.
                pending = pending.copyOfRange(max(0, pending.size - marker.size - 4), pending.size)
            }
        }
    }

    private fun extractJpeg(part: ByteArray): ByteArray? {
        // For "--frame\r\nContent-Type: image/jpeg\r\n\r\n" followed by the image and "\r\n", the
        // headers up to the blank line are skipped and the trailing CRLF is dropped, leaving only
        // the image bytes.
        val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
        if (headerEnd < 0) return null
        val start = headerEnd + 4
        var end = part.size
        val tail = "\r\n".toByteArray()
        if (end - start >= 2 && part[end - 2] == tail[0] && part[end - 1] == tail[1]) {
            end -= 2
        }
        // A part with headers but no body yields null.
        if (end <= start) return null
        return part.copyOfRange(start, end)
    }

    private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
        // An empty needle, or a haystack shorter than the needle, counts as not found.
        if (needle.isEmpty() || haystack.size < needle.size) return -1
        // A negative from is treated as 0; if from is past the last possible start, the range is
        // empty and the result is -1.
        for (i in from.coerceAtLeast(0)..haystack.size - needle.size) {
            var same = true
            for (j in needle.indices) {
                if (haystack[i + j] != needle[j]) {
                    same = false
                    break
                }
            }
            if (same) return i
        }
        return -1
    }

    private fun indexOf(haystack: ByteArray, needle: String, from: Int): Int =
        indexOf(haystack, needle.toByteArray(), from)
}
