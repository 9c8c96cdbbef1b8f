package cz.pelvimex.ai.ui.cameras

import cz.pelvimex.ai.data.api.CameraObservation

/** Pozorování kamery pro detail; při chybě prázdný seznam. */
suspend fun CamerasViewModel.openCameraObservations(cameraId: String): List<CameraObservation> {
    // Any failure becomes an empty list, so empty can mean an error as well as no observations.
    return runCatching { api.getCameraObservations(cameraId) }.getOrDefault(emptyList())
}
