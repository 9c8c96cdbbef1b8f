/*
 * Draws the call user interface in Jetpack Compose on top of WebRTC video. CallScreen reads the
 * stage, call kind, video tracks, EGL context, mute flag and labels from CallViewModel on every
 * recomposition. It draws a full-screen remote video with a small local preview, then a status
 * block and a row of buttons that call back into the view model. VideoRenderer wraps a
 * SurfaceViewRenderer and ties its life to the composable: the track is attached in update and
 * detached in release. IncomingCallScreen holds no state and only forwards accept and decline to
 * its callbacks.
 */
package cz.pelvimex.ai.ui.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

@Composable
fun CallScreen(
    viewModel: CallViewModel,
    onClosed: () -> Unit,
) {
    val stage = viewModel.stage
    // The effect is keyed on stage, so it restarts on each stage change and calls onClosed once
    // whenever the stage becomes ENDED. ERROR leaves the screen open so its message stays visible.
    LaunchedEffect(stage) {
        if (viewModel.stage == CallStage.ENDED) onClosed()
    }

    // This is an exact string match, so any other kind value, including "Video", is drawn as an
    // audio call.
    val isVideo = viewModel.kind == "video"
    val eglContext = viewModel.eglContext

    Box(modifier = Modifier.fillMaxSize()) {
        // Video is drawn only when an EGL context exists. A video call without one shows just the
        // status and buttons. The remote track is composed first, so the local preview, composed
        // later in the same Box, sits on top of it.
        if (isVideo && eglContext != null) {
            viewModel.remoteVideo?.let { track ->
                VideoRenderer(
                    track = track,
                    eglContext = eglContext,
                    mirror = false,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            viewModel.localVideo?.let { track ->
                VideoRenderer(
                    track = track,
                    eglContext = eglContext,
                    mirror = true,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                        .size(width = 108.dp, height = 160.dp)
                        .clip(RoundedCornerShape(12.dp)),
                )
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = if (isVideo) Arrangement.Bottom else Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The label and status are hidden only while a video call is ACTIVE. Every other
            // stage, and any audio call, shows them.
            if (!isVideo || viewModel.stage != CallStage.ACTIVE) {
                Text(
                    text = viewModel.peerLabel.takeIf { it.isNotBlank() } ?: "Hivox hovor",
                    style = MaterialTheme.typography.headlineSmall,
                )
                Spacer(Modifier.height(8.dp))
                // The when covers every CallStage, so adding a stage forces a new branch here.
                // RINGING text depends on isCaller. ERROR prefers errorMessage and falls back to a
                // fixed text when it is null. IDLE yields an empty string, but the spacers still
                // take up room.
                val status = when (viewModel.stage) {
                    CallStage.RINGING -> if (viewModel.isCaller) "Vyzvání…" else "Příchozí hovor"
                    CallStage.CONNECTING -> "Spojuji…"
                    CallStage.ACTIVE -> if (isVideo) "Videohovor probíhá" else "Hovor probíhá"
                    CallStage.ENDED -> "Hovor ukončen"
                    CallStage.ERROR -> viewModel.errorMessage ?: "Chyba hovoru"
                    CallStage.IDLE -> ""
                }
                Text(
                    text = status,
                    style = MaterialTheme.typography.bodyLarge,
                    color = if (viewModel.stage == CallStage.ERROR) hiroError else hiroOnSurfaceMuted,
                )
                Spacer(Modifier.height(48.dp))
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                FilledIconButton(
                    onClick = { viewModel.toggleMute() },
                    modifier = Modifier.size(64.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = hiroBackground),
                ) {
                    // The icon, description and tint all switch on isMuted, so the button shows
                    // the current microphone state.
                    Icon(
                        imageVector = if (viewModel.isMuted) Icons.Filled.MicOff else Icons.Filled.Mic,
                        contentDescription = if (viewModel.isMuted) "Zapnout mikrofon" else "Ztlumit",
                        tint = if (viewModel.isMuted) hiroError else hiroAccent,
                    )
                }

                // The camera switch depends only on isVideo, not on eglContext. It appears even
                // when no video is being drawn.
                if (isVideo) {
                    FilledIconButton(
                        onClick = { viewModel.switchCamera() },
                        modifier = Modifier.size(64.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = hiroBackground,
                        ),
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Cameraswitch,
                            contentDescription = "Přepnout kameru",
                            tint = hiroAccent,
                        )
                    }
                }

                // This click only calls hangUp. The screen closes only when the stage later
                // becomes ENDED, through the effect above.
                FilledIconButton(
                    onClick = { viewModel.hangUp() },
                    modifier = Modifier.size(72.dp),
                    colors = IconButtonDefaults.filledIconButtonColors(containerColor = hiroError),
                ) {
                    Icon(
                        imageVector = Icons.Filled.CallEnd,
                        contentDescription = "Položit",
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

@Composable
private fun VideoRenderer(
    track: VideoTrack,
    eglContext: EglBase.Context,
    mirror: Boolean,
    modifier: Modifier = Modifier,
) {
    // factory builds the renderer once for this slot in the composition, and update then attaches
    // the track as a sink. onRelease first removes the sink and then releases the renderer. Each
    // step sits in its own try, so a failure in the first does not stop the second, and both
    // errors are swallowed.
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                // init must run before frames arrive. The view model's EGL context is passed as
                // the shared context, and there is no listener for renderer events.
                init(eglContext, null)
                // Aspect fill crops the frame to cover the whole box, both full screen and the 108
                // by 160 inset, without letterboxing.
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
                setMirror(mirror)
            }
        },
        onRelease = { renderer ->
            try { track.removeSink(renderer) } catch (_: Exception) {}
            try { renderer.release() } catch (_: Exception) {}
        },
        update = { renderer ->
            track.addSink(renderer)
        },
    )
}

/**
 * Holds no call state of its own. The caller decides what accept and decline do.
 */
@Composable
fun IncomingCallScreen(
    peerLabel: String,
    kind: String,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = peerLabel.ifBlank { "Hivox" },
            style = MaterialTheme.typography.headlineSmall,
        )
        Spacer(Modifier.height(8.dp))
        // The same exact "video" match as in CallScreen picks the text.
        Text(
            text = if (kind == "video") "Příchozí videohovor" else "Příchozí hovor",
            style = MaterialTheme.typography.bodyLarge,
            color = hiroOnSurfaceMuted,
        )
        Spacer(Modifier.height(48.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decline is on the left in the error color and accept is on the right in the accent
            // color. Both buttons are 72 dp.
            FilledIconButton(
                onClick = onDecline,
                modifier = Modifier.size(72.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = hiroError),
            ) {
                Icon(
                    imageVector = Icons.Filled.CallEnd,
                    contentDescription = "Zamítnout",
                    tint = Color.White,
                )
            }

            FilledIconButton(
                onClick = onAccept,
                modifier = Modifier.size(72.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = hiroAccent),
            ) {
                Icon(
                    imageVector = CallIcon,
                    contentDescription = "Přijmout",
                    tint = Color.White,
                )
            }
        }
    }
}

/**
 * Public top-level value for the accept button's icon.
 */
val CallIcon: ImageVector = Icons.Filled.Call
