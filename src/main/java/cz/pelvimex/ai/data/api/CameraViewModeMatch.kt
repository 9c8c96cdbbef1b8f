/*
 * LOCAL keeps cameras that are not remote, and SERVER keeps only remote ones.
 */
package cz.pelvimex.ai.data.api

fun CameraSummary.matchesViewMode(mode: CameraViewMode): Boolean =
    when (mode) {
        CameraViewMode.LOCAL -> !remote
        CameraViewMode.SERVER -> remote
    }
