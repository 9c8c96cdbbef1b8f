/*
 * Returns the camera detail straight from the api, and failures propagate to callers.
 */
package cz.pelvimex.ai.ui.cameras

import cz.pelvimex.ai.data.api.CameraDetail

/** Detail kamery při otevření. */
suspend fun CamerasViewModel.openCameraDetail(cameraId: String): CameraDetail {
    return api.getCamera(cameraId)
}
