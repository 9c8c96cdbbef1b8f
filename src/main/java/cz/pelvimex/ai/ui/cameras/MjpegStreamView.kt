/*
 * Embeds an ImageView in Compose and feeds it frames from a MjpegStreamPlayer tied to the URL and
 * token. The player starts when the composable enters composition and stops when it leaves or the
 * keys change.
 */
package cz.pelvimex.ai.ui.cameras

import android.widget.ImageView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun MjpegStreamView(
    streamUrl: String,
    authToken: String?,
    modifier: Modifier = Modifier,
    type: MjpegScaleType = MjpegScaleType.CENTER_CROP,
) {
    // A new URL or token creates a new player, and the effect keyed on the same values stops the
    // old one first.
    val player = remember(streamUrl, authToken) { MjpegStreamPlayer(streamUrl, authToken) }

    DisposableEffect(streamUrl, authToken) {
        player.start()
        onDispose { player.stop() }
    }

    AndroidView(
        modifier = modifier,
        factory = { context ->
            ImageView(context).apply {
                scaleType = when (type) {
                    MjpegScaleType.CENTER_CROP -> ImageView.ScaleType.CENTER_CROP
                    MjpegScaleType.FIT_CENTER -> ImageView.ScaleType.FIT_CENTER
                }
                // Attached both here and in update, so the player always holds the view currently
                // shown.
                player.attach(this)
            }
        },
        update = { imageView ->
            imageView.scaleType = when (type) {
                MjpegScaleType.CENTER_CROP -> ImageView.ScaleType.CENTER_CROP
                MjpegScaleType.FIT_CENTER -> ImageView.ScaleType.FIT_CENTER
            }
            player.attach(imageView)
        },
    )
}
