/*
 * Lays out a wall of camera tiles in one of three ways: a paged fixed grid when the layout is a
 * fixed grid, a screen-filling rows-by-columns grid in landscape, and otherwise a scrolling
 * two-column lazy grid of 16:9 tiles. Every tile is drawn by NvrCameraCell, which shows either a
 * live MJPEG stream or a still snapshot, with a status dot, an optional LIVE badge and a name
 * strip on top. maxNvrLiveStreams limits how many tiles may stream, counted from the first tile
 * shown, and nvrGridShape picks the landscape grid size. The stream URL and token lambdas are
 * called once per tile on each composition.
 */
package cz.pelvimex.ai.ui.cameras

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.pelvimex.ai.data.api.CameraSummary
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroOnBackground
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess

/**
 * Returns columns to rows, with a count below 1 treated as 1. Portrait always uses 2 columns, and
 * rows is the rounded-up half, so 5 gives 2 to 3. Landscape picks from a table, and above 16 it
 * stays at 4 columns with rounded-up rows, so 17 gives (17+3)/4 = 5 and the result is 4 to 5.
 */
fun nvrGridShape(count: Int, landscape: Boolean): Pair<Int, Int> {
    val n = count.coerceAtLeast(1)
    if (!landscape) {
        val columns = 2
        val rows = (n + columns - 1) / columns
        return columns to rows
    }
    return when {
        n == 1 -> 1 to 1
        // Because n == 1 is handled above, this branch only matches n == 2.
        n <= 2 -> 2 to 1
        n <= 4 -> 2 to 2
        n <= 6 -> 3 to 2
        n <= 9 -> 3 to 3
        n <= 12 -> 4 to 3
        n <= 16 -> 4 to 4
        else -> 4 to ((n + 3) / 4)
    }
}

/**
 * A fixed grid allows up to its slot count. Otherwise the limit is 9 in landscape and 4 in
 * portrait. The result never exceeds visibleCount, so 6 cameras in portrait give 4.
 */
fun maxNvrLiveStreams(gridLayout: CameraGridLayout, landscape: Boolean, visibleCount: Int): Int {
    return if (gridLayout.isFixedGrid) {
        minOf(gridLayout.slotCount, visibleCount)
    } else {
        minOf(if (landscape) 9 else 4, visibleCount)
    }
}

@Composable
fun NvrCameraWall(
    cameras: List<CameraSummary>,
    gridLayout: CameraGridLayout,
    page: Int,
    gridLivePreview: Boolean,
    streamUrlFor: (CameraSummary) -> String,
    authTokenFor: (CameraSummary) -> String?,
    onOpenCamera: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // Read from LocalConfiguration, so a rotation recomposes the wall and can switch between the
    // landscape grid and the portrait list.
    val landscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    if (gridLayout.isFixedGrid) {
        val columns = gridLayout.columns
        val pageSize = gridLayout.slotCount
        // A negative page is clamped to 0. With slotCount 4, page 2 starts at 8 and shows cameras
        // 8 to 11. A page past the end leaves pageCameras empty, so every slot becomes a
        // placeholder.
        val pageStart = page.coerceAtLeast(0) * pageSize
        val pageCameras = cameras.drop(pageStart).take(pageSize)
        // The cap is based on this page's cameras only, and idx below is page-relative, so the
        // first tiles of every page are the ones that may stream.
        val liveCap = maxNvrLiveStreams(gridLayout, landscape, pageCameras.size)
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            // The number of rows here is gridLayout.columns, and each row takes an equal weighted
            // share of the height.
            repeat(columns) { row ->
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    repeat(columns) { col ->
                        val idx = row * columns + col
                        // Empty slots still take a weighted share, so the remaining tiles keep the
                        // same width as those in full rows.
                        if (idx >= pageCameras.size) {
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .background(hiroBackground)
                            )
                        } else {
                            val camera = pageCameras[idx]
                            NvrCameraCell(
                                camera = camera,
                                live = gridLivePreview && idx < liveCap && camera.enabled,
                                streamUrl = streamUrlFor(camera),
                                authToken = authTokenFor(camera),
                                onClick = { onOpenCamera(camera.id) },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                            )
                        }
                    }
                }
            }
        }
        return
    }

    val columns = 2
    // The non-fixed modes show the whole list, so the cap is measured against all cameras.
    val liveCap = maxNvrLiveStreams(gridLayout, landscape, cameras.size)

    // An empty list in landscape skips this branch and reaches the lazy grid, which then has no
    // items.
    if (landscape && cameras.isNotEmpty()) {
        // For example, 5 cameras give 3 to 2, so the second row holds two tiles and one
        // placeholder.
        val (gridColumns, gridRows) = nvrGridShape(cameras.size, true)
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(Color.Black)
                .padding(2.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)
        ) {
            repeat(gridRows) { row ->
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    repeat(gridColumns) { col ->
                        val idx = row * gridColumns + col
                        if (idx < cameras.size) {
                            val camera = cameras[idx]
                            NvrCameraCell(
                                camera = camera,
                                live = gridLivePreview && idx < liveCap && camera.enabled,
                                streamUrl = streamUrlFor(camera),
                                authToken = authTokenFor(camera),
                                onClick = { onOpenCamera(camera.id) },
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                            )
                        } else {
                            // Trailing slots of the last row are filled with plain boxes so the
                            // tiles stay aligned with the rows above.
                            Box(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxHeight()
                                    .background(hiroBackground)
                            )
                        }
                    }
                }
            }
        }
        return
    }

    // Portrait scrolls in a fixed 2-column grid, and tiles keep a 16:9 ratio instead of stretching
    // to fill the height.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        itemsIndexed(
            items = cameras,
            key = { index, camera -> "${camera.id}:$index" }
        ) { index, camera ->
            val live = gridLivePreview && index < liveCap && camera.enabled
            NvrCameraCell(
                camera = camera,
                live = live,
                streamUrl = streamUrlFor(camera),
                authToken = authTokenFor(camera),
                onClick = { onOpenCamera(camera.id) },
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
            )
        }
    }
}

@Composable
fun NvrCameraCell(
    camera: CameraSummary,
    live: Boolean,
    streamUrl: String,
    authToken: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // A camera counts as online only when enabled and its status is null or equals "Online"
    // ignoring case, so a missing status is treated as online.
    val online = camera.enabled && (camera.status == null ||
        camera.status.equals("Online", ignoreCase = true))
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(hiroBackground)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // A blank URL falls back to the snapshot even when live is true, so a tile never opens a
        // stream with no address.
        if (live && streamUrl.isNotBlank()) {
            MjpegStreamView(
                streamUrl = streamUrl,
                authToken = authToken,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            // When the snapshot is absent, the tint signals online state: accent when online,
            // muted when not.
            CameraPreviewImage(
                imageBase64 = camera.snapshotBase64,
                contentDescription = camera.name,
                modifier = Modifier.fillMaxSize(),
                targetPx = 480,
                fallbackTint = if (online) hiroAccent else hiroOnSurfaceMuted
            )
        }

        // Small status dot in the top-end corner, drawn over the stream or snapshot because it
        // comes later in the Box.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(if (online) hiroSuccess else hiroOnSurfaceMuted)
        )

        // Uses the same condition as the stream branch, so the badge appears only when a stream is
        // actually shown.
        if (live && streamUrl.isNotBlank()) {
            Text(
                text = "LIVE",
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.55f), RoundedCornerShape(3.dp))
                    .padding(horizontal = 4.dp, vertical = 2.dp),
                color = hiroSuccess,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // The dark bottom gradient keeps the name readable over bright frames. The name is limited
        // to one line and ellipsized so the strip height stays fixed.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        listOf(
                            Color.Transparent,
                            Color.Black.copy(alpha = 0.82f)
                        )
                    )
                )
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                text = camera.name,
                color = hiroOnBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
