package cz.pelvimex.ai.ui.cameras

import cz.pelvimex.ai.data.api.NvrUsek

/** Úseky záznamu NVR pro danou kameru a den. */
suspend fun CamerasViewModel.nactiDenUseky(cameraId: String, datum: String): List<NvrUsek> {
    // Unlike the observation loaders, API failures propagate to the caller.
    return api.loadUseky(cameraId, datum)
}
