/*
 * Shows a video as a 180 dp black, rounded box with a white play icon in the centre. A coroutine
 * on the IO dispatcher opens the URL with MediaMetadataRetriever and reads the frame at time zero,
 * and the box draws that frame cropped beneath the icon. Until a frame arrives, or if reading
 * fails, only the black box and the icon are shown. A tap and a long press go to the two
 * callbacks.
 */
package cz.pelvimex.ai.ui.messenger

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Video in a message bubble: its first frame (when it can be read) under a play sign. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun NahledVidea(
    absoluteUrl: String,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The state starts as null and is keyed on absoluteUrl, so a different URL discards the old
    // frame and reads again.
    val snimek by produceState<Bitmap?>(null, absoluteUrl) {
        value = withContext(Dispatchers.IO) {
            // Any exception from opening or reading becomes null, so a failed read leaves the
            // preview without a picture instead of crashing.
            runCatching {
                val cteni = MediaMetadataRetriever()
                try {
                    cteni.setDataSource(absoluteUrl, emptyMap())
                    cteni.getFrameAtTime(0)
                } finally {
                    // Runs after a successful read as well as after a failure, so the retriever is
                    // released on both paths.
                    cteni.release()
                }
            }.getOrNull()
        }
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.Black)
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center,
    ) {
        // Drawn before the icon, so the icon stays on top of the frame.
        snimek?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Icon(Icons.Default.PlayArrow, contentDescription = "Přehrát video", tint = Color.White, modifier = Modifier.size(48.dp))
    }
}
