/*
 * Shows the remote screen's WebRTC video centred at the largest size that keeps its aspect ratio,
 * and turns taps and vertical drags on it into clicks and wheel steps sent to the client. Tap
 * positions are divided by the box size, giving fractions of the picture. Frame size changes flow
 * back through rozmerVidea, which resizes the box.
 */
package cz.pelvimex.ai.ui.plocha

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.viewinterop.AndroidView
import cz.pelvimex.ai.data.plocha.PlochaKlient
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import kotlin.math.abs

// vzdálená plocha — vykreslí videostream (WebRTC)

@Composable
private fun BoxWithConstraintsScope.VzdalenaPlochaBox(
    klient: PlochaKlient,
    rozmerVidea: MutableState<Pair<Int, Int>?>
) {
    val maxSirka = constraints.maxWidth.toFloat()
    val maxVyska = constraints.maxHeight.toFloat()
    // Until the renderer reports a frame size, 16:9 is assumed.
    val (vw, vh) = rozmerVidea.value ?: (16 to 9)
    // Vejdi do rámu zachovaje poměr stran, uprostřed
    val pomer = vw.toFloat() / vh.toFloat()
    // If the space is wider than the video, height limits: at 1000×500 px and 16:9, the box is
    // about 889×500; otherwise width limits.
    val (sirka, vyska) = if (maxSirka / maxVyska > pomer) {
        pomer * maxVyska to maxVyska
    } else {
        maxSirka to maxSirka / pomer
    }
    val density = LocalDensity.current

    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .size(with(density) { sirka.toDp() }, with(density) { vyska.toDp() })
            // ── vstupní události nad videem ──
            .pointerInput(Unit) {
                // Here size is the box in pixels; a long press sends "pravé" instead of "levé",
                // and a double tap adds true.
                detectTapGestures(
                    onTap = { o -> klient.klik(o.x / size.width, o.y / size.height, "levé") },
                    onLongPress = { o -> klient.klik(o.x / size.width, o.y / size.height, "pravé") },
                    onDoubleTap = { o -> klient.klik(o.x / size.width, o.y / size.height, "levé", true) }
                )
            }
            .pointerInput("kolecko") {
                // Only vertical pan counts: each move event over 8 px sends one step, 1 upward and
                // -1 downward.
                detectTransformGestures { _, posun, _, _ ->
                    if (abs(posun.y) > 8f) klient.kolecko(if (posun.y < 0) 1 else -1)
                }
            }
    ) {
        klient.Video(Modifier.fillMaxSize()) { w, h -> rozmerVidea.value = w to h }
    }
}

/**
 * The remote screen's renderer, attached to the client while it is shown. [onSize] gets the frame
 * size as displayed, which the caller needs to map taps onto the picture.
 */
@Composable
fun PlochaKlient.Video(modifier: Modifier = Modifier, onSize: (Int, Int) -> Unit) {
    AndroidView(
        factory = { ctx ->
            SurfaceViewRenderer(ctx).apply {
                init(eglProstredi(), object : RendererCommon.RendererEvents {
                    override fun onFirstFrameRendered() {}
                    override fun onFrameResolutionChanged(w: Int, h: Int, rotace: Int) {
                        // At 90 or 270 degrees width and height swap, so 1920×1080 rotated by 90
                        // is reported as 1080×1920.
                        if (rotace % 180 == 0) onSize(w, h) else onSize(h, w)
                    }
                })
                setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
                // The client holds this renderer through plocha while the view exists; onRelease
                // clears it before releasing the renderer, ignoring any failure.
                plocha = this
            }
        },
        modifier = modifier,
        onRelease = { renderer ->
            plocha = null
            runCatching { renderer.release() }
        }
    )
}
