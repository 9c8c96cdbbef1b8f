/*
 * Builds snapshot and MJPEG stream URLs for a camera, from either a CameraSummary or a
 * CameraDetail, against a server origin. Each resolver tries sources in a fixed order: first a
 * non-blank URL returned as-is for edge-direct cameras, then the camera's own URL made absolute,
 * then a remote-proxy path when both server and remote camera IDs are set, and last a local vision
 * endpoint keyed by the camera id. The summary and detail overloads repeat the same steps, so a
 * change to one usually needs mirroring in its twin. No state is kept between calls.
 */
package cz.pelvimex.ai.data.api

import java.net.URLEncoder

object CameraMediaResolver {

    fun resolveSnapshotUrl(origin: String, camera: CameraSummary): String {
        // Edge-direct URLs are returned untrimmed and never joined to the origin; a blank one
        // falls through to the later steps.
        if (camera.edgeDirect) {
            camera.snapshotUrl?.takeIf { it.isNotBlank() }?.let { return it }
        }

        camera.snapshotUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { snapshot ->
            return absolutize(origin, snapshot)
        }

        if (camera.remote) {
            val serverId = camera.serverId?.takeIf { it.isNotBlank() }
            val remoteCameraId = camera.remoteCameraId?.takeIf { it.isNotBlank() }
            // Both IDs are required; if either is null or blank, a remote camera falls back to the
            // local frame endpoint.
            if (serverId != null && remoteCameraId != null) {
                return "${origin.trimEnd(*charArrayOf())}/cameras/remote-proxy/snapshot/" +
                    "${encode(serverId)}/${encode(remoteCameraId)}"
            }
        }

        // The millisecond timestamp makes each call yield a different URL, so repeated snapshot
        // requests are not served from a cache.
        val ts = System.currentTimeMillis()
        return "${origin.trimEnd(*charArrayOf())}/vision/frame/${encode(camera.id)}.jpg?quality=78&_ts=$ts"
    }

    /**
     * fps and quality only shape the final local stream URL; every earlier branch ignores them.
     */
    fun resolveStreamUrl(
        origin: String,
        camera: CameraSummary,
        fps: Int = 6,
        quality: Int = 78,
    ): String {
        if (camera.edgeDirect) {
            camera.mjpegUrl?.takeIf { it.isNotBlank() }?.let { return it }
        }

        camera.mjpegUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { mjpegUrl ->
            return absolutize(origin, mjpegUrl)
        }

        if (camera.remote) {
            val serverId = camera.serverId?.takeIf { it.isNotBlank() }
            val remoteCameraId = camera.remoteCameraId?.takeIf { it.isNotBlank() }
            if (serverId != null && remoteCameraId != null) {
                return "${origin.trimEnd(*charArrayOf())}/cameras/remote-proxy/mjpeg/" +
                    "${encode(serverId)}/${encode(remoteCameraId)}"
            }
        }

        return "${origin.trimEnd(*charArrayOf())}/vision/stream/${encode(camera.id)}?fps=$fps&quality=$quality"
    }

    fun resolveSnapshotUrl(origin: String, detail: CameraDetail): String {
        if (detail.edgeDirect) {
            detail.snapshotUrl?.takeIf { it.isNotBlank() }?.let { return it }
        }

        detail.snapshotUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { snapshot ->
            return absolutize(origin, snapshot)
        }

        if (detail.remote) {
            val serverId = detail.serverId?.takeIf { it.isNotBlank() }
            val remoteCameraId = detail.remoteCameraId?.takeIf { it.isNotBlank() }
            if (serverId != null && remoteCameraId != null) {
                return "${origin.trimEnd(*charArrayOf())}/cameras/remote-proxy/snapshot/" +
                    "${encode(serverId)}/${encode(remoteCameraId)}"
            }
        }

        val ts = System.currentTimeMillis()
        return "${origin.trimEnd(*charArrayOf())}/vision/frame/${encode(detail.id)}.jpg?quality=78&_ts=$ts"
    }

    fun resolveStreamUrl(
        origin: String,
        detail: CameraDetail,
        fps: Int = 6,
        quality: Int = 78,
    ): String {
        if (detail.edgeDirect) {
            detail.mjpegUrl?.takeIf { it.isNotBlank() }?.let { return it }
        }

        detail.mjpegUrl?.trim()?.takeIf { it.isNotEmpty() }?.let { mjpegUrl ->
            return absolutize(origin, mjpegUrl)
        }

        if (detail.remote) {
            val serverId = detail.serverId?.takeIf { it.isNotBlank() }
            val remoteCameraId = detail.remoteCameraId?.takeIf { it.isNotBlank() }
            if (serverId != null && remoteCameraId != null) {
                return "${origin.trimEnd(*charArrayOf())}/cameras/remote-proxy/mjpeg/" +
                    "${encode(serverId)}/${encode(remoteCameraId)}"
            }
        }

        return "${origin.trimEnd(*charArrayOf())}/vision/stream/${encode(detail.id)}?fps=$fps&quality=$quality"
    }

    /**
     * The scheme check ignores case; for any other path, a slash is inserted between origin and
     * path only when the path lacks a leading one.
     */
    private fun absolutize(origin: String, path: String): String {
        if (path.startsWith("http://", ignoreCase = true) ||
            path.startsWith("https://", ignoreCase = true)
        ) {
            return path
        }
        val base = origin.trimEnd(*charArrayOf())
        return if (path.startsWith('/')) "$base$path" else "$base/$path"
    }

    /**
     * Trims before form-encoding, so a space becomes "+" and "/" becomes "%2F", which keeps each
     * ID a single path segment.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value.trim(), Charsets.UTF_8.name())
}
