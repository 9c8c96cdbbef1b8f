package cz.pelvimex.ai.ui.cameras

/** Pohyb zaznamenaný NVR pro danou kameru a den. */
suspend fun CamerasViewModel.nactiDenPohyb(cameraId: String, datum: String): List<Pair<String, String>> {
    // Errors from the API call are not caught here and reach the caller.
    return api.loadPohyb(cameraId, datum)
}
