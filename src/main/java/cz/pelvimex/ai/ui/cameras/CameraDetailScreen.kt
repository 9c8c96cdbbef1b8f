/*
 * Draws one camera's screen from values its caller supplies. It shows a header with back and
 * refresh, a progress bar and an error line, then, once detail is present, a 16:9 picture box,
 * mode and recordings buttons, a status line and the observation cards. Data and loading are
 * handled outside, and the callbacks hand navigation and refresh back to the caller. The only
 * state kept here is whether the picture box shows the live MJPEG stream or the still snapshot.
 * That flag is remembered per camera id, so switching to another camera returns to the snapshot.
 */
package cz.pelvimex.ai.ui.cameras

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.CameraDetail
import cz.pelvimex.ai.data.api.CameraObservation
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface

/**
 * One camera: its snapshot or live stream, status, the server's observations and the way to its
 * recordings. [detail] is null while the first load runs; the screen then shows the bar only.
 */
@Composable
fun CameraDetailScreen(
    detail: CameraDetail?,
    observations: List<CameraObservation>,
    isLoading: Boolean,
    errorMessage: String?,
    streamUrl: String,
    sessionToken: String?,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onZaznamy: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The snapshot shows first; the stream holds a connection open, so it runs only on request.
    var live by remember(detail?.id) { mutableStateOf(false) }
    // Until detail arrives, the header shows the generic Kamera title.
    val name = detail?.name ?: "Kamera"

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                }
                Text(name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                IconButton(onClick = onRefresh) {
                    Icon(Icons.Default.Refresh, contentDescription = "Obnovit detail", tint = hiroAccent)
                }
            }
        }
        // The progress and error items sit outside the detail check, so they show during the first
        // load too.
        if (isLoading) {
            item { LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = hiroAccent) }
        }
        errorMessage?.let { message ->
            item { Text(message, color = hiroError, style = MaterialTheme.typography.bodySmall) }
        }
        // Everything below needs detail; observations passed in while it is still null are not
        // drawn.
        if (detail != null) {
            item {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Black),
                ) {
                    // Both conditions are checked here as well as on the button, so if the stream
                    // URL turns blank while live is on, the box falls back to the snapshot instead
                    // of opening an empty stream.
                    if (live && streamUrl.isNotBlank()) {
                        MjpegStreamView(
                            streamUrl = streamUrl,
                            authToken = sessionToken,
                            modifier = Modifier.fillMaxSize(),
                            type = MjpegScaleType.FIT_CENTER,
                        )
                    } else {
                        CameraPreviewImage(
                            imageBase64 = detail.snapshotBase64,
                            contentDescription = "Snímek $name",
                            modifier = Modifier.fillMaxSize(),
                            targetPx = 1280,
                            fallbackTint = hiroOnSurfaceMuted,
                        )
                    }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Disabled without a stream URL; the label names the mode a tap switches to,
                    // so Živý přenos shows while the snapshot is on screen.
                    OutlinedButton(onClick = { live = !live }, enabled = streamUrl.isNotBlank()) {
                        Text(if (live) "Snímek" else "Živý přenos")
                    }
                    OutlinedButton(onClick = onZaznamy) {
                        Text("Záznamy")
                    }
                }
            }
            item {
                // A missing status reads as unknown rather than online: the detail is the
                // camera's own answer.
                val parts = listOfNotNull(
                    detail.status ?: "stav neznámý",
                    detail.lastSeen?.let { "naposledy $it" },
                    "detekce: ${detail.detectionsCount}",
                )
                // Example: null status, null lastSeen and detectionsCount 3 give "stav neznámý ·
                // detekce: 3", since listOfNotNull drops the missing time.
                Text(parts.joinToString(" · "), color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            }
            item {
                Text("Pozorování", color = hiroAccent, style = MaterialTheme.typography.titleSmall)
            }
            // The empty notice waits until loading is false, so it is not shown while a load is
            // still running.
            if (observations.isEmpty() && !isLoading) {
                item {
                    Text("Žádná pozorování.", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Items carry no key, so cards are matched by position when the list changes.
            items(observations) { observation ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = hiroSurface),
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(observation.title, style = MaterialTheme.typography.bodyMedium)
                        // Summary and time are optional lines; a card with neither shows only its
                        // title.
                        observation.summary?.let {
                            Text(it, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
                        }
                        observation.observedAt?.let {
                            Text(it, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
