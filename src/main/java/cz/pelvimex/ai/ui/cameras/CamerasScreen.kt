package cz.pelvimex.ai.ui.cameras

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import cz.pelvimex.ai.data.api.CameraSummary
import cz.pelvimex.ai.data.api.CameraViewMode
import cz.pelvimex.ai.data.device.DeviceSession
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

/**
 * The Cameras tab: view-mode filter with the local and server counts, grid layout, pages, the
 * live-preview switch and the camera wall. Full screen is DeviceSession's flag, because MainShell
 * hides its own chrome for it and closes it with its back button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CamerasScreen(
    cameras: List<CameraSummary>,
    isLoading: Boolean,
    errorMessage: String?,
    loadSourceLabel: String,
    gridLivePreview: Boolean,
    onGridLivePreviewChange: (Boolean) -> Unit,
    gridLayout: CameraGridLayout,
    gridPage: Int,
    gridPageCount: Int,
    onGridLayoutChange: (CameraGridLayout) -> Unit,
    onGridPageChange: (Int) -> Unit,
    cameraViewMode: CameraViewMode,
    localCameraCount: Int,
    serverCameraCount: Int,
    onCameraViewModeChange: (CameraViewMode) -> Unit,
    streamUrlFor: (CameraSummary) -> String,
    sessionTokenFor: (CameraSummary) -> String?,
    onRefresh: () -> Unit,
    onCameraClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val fullscreen by DeviceSession.camerasWallFullscreen.collectAsStateWithLifecycle()
    if (fullscreen) {
        // Only the wall; opening a camera leaves full screen so the detail gets the shell back.
        NvrCameraWall(
            cameras = cameras,
            gridLayout = gridLayout,
            page = gridPage,
            gridLivePreview = gridLivePreview,
            streamUrlFor = streamUrlFor,
            authTokenFor = sessionTokenFor,
            onOpenCamera = { id ->
                DeviceSession.setCamerasWallFullscreen(false)
                onCameraClick(id)
            },
            modifier = modifier.fillMaxSize(),
        )
        return
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Kamery · ${cameras.size}",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            Text("Zdroj: $loadSourceLabel", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
            IconButton(onClick = onRefresh) {
                Icon(Icons.Default.Refresh, contentDescription = "Obnovit kamery", tint = hiroAccent)
            }
            IconButton(onClick = { DeviceSession.setCamerasWallFullscreen(true) }) {
                Icon(Icons.Default.Fullscreen, contentDescription = "Celá obrazovka", tint = hiroAccent)
            }
        }

        // The counts come from the whole list, so the other mode shows how many it would give.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            CameraViewMode.entries.forEach { mode ->
                val count = if (mode == CameraViewMode.LOCAL) localCameraCount else serverCameraCount
                FilterChip(
                    selected = mode == cameraViewMode,
                    onClick = { onCameraViewModeChange(mode) },
                    label = { Text("${mode.label} ($count)") },
                )
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            CameraGridLayout.entries.forEach { layout ->
                FilterChip(
                    selected = layout == gridLayout,
                    onClick = { onGridLayoutChange(layout) },
                    label = { Text(layout.label) },
                )
            }
            Text("Živý náhled", style = MaterialTheme.typography.labelMedium)
            Switch(checked = gridLivePreview, onCheckedChange = onGridLivePreviewChange)
        }

        // Pages exist only for fixed grids; the list scrolls instead.
        if (gridLayout.isFixedGrid && gridPageCount > 1) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onGridPageChange(gridPage - 1) }, enabled = gridPage > 0) {
                    Text("Předchozí")
                }
                Text("Strana ${gridPage + 1} / $gridPageCount", style = MaterialTheme.typography.labelMedium)
                TextButton(onClick = { onGridPageChange(gridPage + 1) }, enabled = gridPage < gridPageCount - 1) {
                    Text("Další")
                }
            }
        }

        errorMessage?.let {
            Text(it, color = hiroError, style = MaterialTheme.typography.bodySmall)
        }

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (isLoading && cameras.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = hiroAccent)
            } else {
                NvrCameraWall(
                    cameras = cameras,
                    gridLayout = gridLayout,
                    page = gridPage,
                    gridLivePreview = gridLivePreview,
                    streamUrlFor = streamUrlFor,
                    authTokenFor = sessionTokenFor,
                    onOpenCamera = onCameraClick,
                )
            }
        }
    }
}
