/*
 * Fetches the camera detail again on refresh, and api exceptions reach the caller unhandled.
 */
package cz.pelvimex.ai.ui.cameras

import cz.pelvimex.ai.data.api.CameraDetail

/** Detail kamery při obnovení. */
suspend fun CamerasViewModel.refreshDetailDetail(cameraId: String): CameraDetail {
    return api.getCamera(cameraId)
}
