package cz.pelvimex.ai.ui.cameras

/** Dny, ve kterých je daná kamera nahraná (měsíční přehled). */
suspend fun CamerasViewModel.nactiZaznamyDny(cameraId: String, mesic: String?): List<String> {
    // A null month throws NullPointerException here, so callers must always pass a month.
    return api.loadDays(cameraId, mesic!!)
}
