package cz.pelvimex.ai.ui.cameras

import cz.pelvimex.ai.data.api.CameraObservation

/** Pozorování kamery při obnovení detailu; při chybě prázdný seznam. */
suspend fun CamerasViewModel.refreshDetailObservations(cameraId: String): List<CameraObservation> {
    // Any failure gives an empty list, matching openCameraObservations.
    return runCatching { api.getCameraObservations(cameraId) }.getOrDefault(emptyList())
}
