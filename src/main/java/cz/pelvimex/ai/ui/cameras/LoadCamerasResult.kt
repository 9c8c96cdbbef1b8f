package cz.pelvimex.ai.ui.cameras

/** Načte kamery přes záložní postup view modelu. */
suspend fun CamerasViewModel.loadCamerasResult(): CamerasViewModel.CameraLoadResult {
    return loadCamerasWithFallback()
}
