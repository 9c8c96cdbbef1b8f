/*
 * Picks one of three camera screens from state held in CamerasViewModel: recordings for one
 * camera, a camera's detail, or the camera grid. An API client built from the session store is
 * passed to the view model's factory. Effects reload the camera list when reloadKey changes and
 * open a detail when openCameraId is set. The recordings view takes priority over the detail, and
 * the detail over the grid. Leaving composition resets the cameras-wall fullscreen flag in
 * DeviceSession.
 */
package cz.pelvimex.ai.ui.cameras

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceSession

@Composable
fun CamerasNavHost(
    sessionStore: SessionStore,
    onUnauthorized: () -> Unit,
    reloadKey: Int = 0,
    /** Otevřít rovnou detail kamery. */
    openCameraId: String? = null,
    modifier: Modifier = Modifier,
) {
    // The client is rebuilt when the origin or token changes, and its lambda reads the token from
    // the store on each call.
    val api = remember(sessionStore.apiOrigin, sessionStore.sessionToken) {
        MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
    }
    val viewModel: CamerasViewModel = viewModel(
        factory = CamerasViewModel.factory(api, sessionStore, onUnauthorized),
    )

    // Runs on first composition and again each time reloadKey changes, so a caller changes the key
    // to force a reload.
    LaunchedEffect(reloadKey) { viewModel.loadCameras() }

    LaunchedEffect(openCameraId) {
        // A blank id opens nothing, so "  " trims to "" and the pending id is left as it is.
        val id = openCameraId?.trim().orEmpty()
        if (id.isNotEmpty()) {
            viewModel.openCamera(id)
            // The pending id is consumed only after openCamera has been called with it.
            DeviceSession.consumeCameraId()
        }
    }

    // With the Unit key, onDispose runs once, when this host leaves composition.
    DisposableEffect(Unit) {
        onDispose { DeviceSession.setCamerasWallFullscreen(false) }
    }

    viewModel.zaznamyCameraId?.let { zaznamyId ->
        val name = viewModel.cameras.firstOrNull { it.id == zaznamyId }?.name.orEmpty()
        ZaznamyScreen(
            cameraId = zaznamyId,
            nazevKamery = name,
            stav = viewModel.zaznamy,
            onZpet = { viewModel.zavriZaznamy() },
            onDen = { viewModel.nactiDen(it) },
            onPrehraj = { viewModel.prehrajUsek(it) },
            onZavriPrehravac = { viewModel.zavriPrehravac() },
            modifier = modifier,
        )
        // The early return keeps the detail and grid from composing while recordings are shown.
        return
    }

    val selectedDetail = viewModel.selectedDetail
    val selectedCameraId = viewModel.selectedCameraId
    if (selectedCameraId != null) {
        // The camera counts as edge-direct if either its list entry or its loaded detail says so;
        // in that case the detail screen gets a null session token.
        val edgeDirect = viewModel.cameras.find { it.id == selectedCameraId }?.edgeDirect == true ||
            viewModel.selectedDetail?.edgeDirect == true
        CameraDetailScreen(
            detail = selectedDetail,
            observations = viewModel.observations,
            isLoading = viewModel.isLoadingDetail,
            errorMessage = viewModel.detailErrorMessage,
            streamUrl = viewModel.streamUrlFor(selectedCameraId),
            sessionToken = if (edgeDirect) null else sessionStore.sessionToken,
            onBack = { viewModel.closeDetail() },
            onRefresh = { viewModel.refreshDetail() },
            onZaznamy = { viewModel.otevriZaznamy(selectedCameraId) },
            modifier = modifier,
        )
    } else {
        CamerasScreen(
            cameras = viewModel.cameras,
            isLoading = viewModel.isLoading,
            errorMessage = viewModel.errorMessage,
            loadSourceLabel = viewModel.loadSource.label,
            gridLivePreview = viewModel.gridLivePreview,
            onGridLivePreviewChange = { viewModel.changeGridLivePreview(it) },
            gridLayout = viewModel.gridLayout,
            gridPage = viewModel.gridPage,
            gridPageCount = viewModel.gridPageCount,
            onGridLayoutChange = { viewModel.changeGridLayout(it) },
            onGridPageChange = { viewModel.changeGridPage(it) },
            cameraViewMode = viewModel.cameraViewMode,
            localCameraCount = viewModel.localCameraCount,
            serverCameraCount = viewModel.serverCameraCount,
            onCameraViewModeChange = { viewModel.changeCameraViewMode(it) },
            streamUrlFor = { cam -> api.cameraStreamUrl(cam) },
            sessionTokenFor = { cam -> if (cam.edgeDirect) null else sessionStore.sessionToken },
            onRefresh = { viewModel.loadCameras() },
            onCameraClick = { viewModel.openCamera(it) },
            modifier = modifier,
        )
    }
}
