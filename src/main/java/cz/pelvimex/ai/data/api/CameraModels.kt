/*
 * Turns camera rows from server JSON into CameraSummary, CameraDetail and CameraObservation
 * values, and builds edge-server cameras whose stream URLs point straight at the edge. Summary and
 * detail use the same remote test. Each parser returns null when a row lacks a field it needs, so
 * callers drop that row with mapNotNull.
 */
package cz.pelvimex.ai.data.api

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import org.json.JSONObject

fun parseCameraSummary(row: JSONObject): CameraSummary? {
    val id = row.firstNonBlank("", "camera_id") ?: return null
    val mjpegUrl = row.optStringOrNull("")
    val snapshotUrl = row.optStringOrNull("snapshot_url")
    val serverId = row.firstNonBlank("server_id")
    val remoteCameraId = row.firstNonBlank("remote_camera_id")
    val type = row.optStringOrNull("type").orEmpty()
    // Any one signal marks a camera as remote. For example, remote false and type "ip" still give
    // true when server_id "s1" and remote_camera_id "7" are both set.
    val remote = row.optBoolean("remote", false) ||
        type.equals("remote_server", ignoreCase = true) ||
        (mjpegUrl?.contains("remote-proxy", ignoreCase = true) == true) ||
        (snapshotUrl?.contains("remote-proxy", ignoreCase = true) == true) ||
        (!serverId.isNullOrBlank() && !remoteCameraId.isNullOrBlank())
    // The name falls back to the id, and enabled defaults to true when its key is missing.
    return CameraSummary(
        id = id,
        name = row.firstNonBlank("name", "title") ?: id,
        enabled = row.optBoolean("enabled", true),
        type = row.optStringOrNull("type"),
        status = row.optStringOrNull("status") ?: row.optStringOrNull("runtime_mode"),
        snapshotUrl = snapshotUrl,
        remote = remote,
        serverId = serverId,
        remoteCameraId = remoteCameraId,
        mjpegUrl = mjpegUrl,
    )
}

fun parseCameraDetail(json: JSONObject): CameraDetail? {
    // The camera may come wrapped in a "camera" object or be the answer itself.
    val row = json.optJSONObject("camera") ?: json
    val id = row.firstNonBlank("", "camera_id") ?: return null
    val mjpegUrl = row.optStringOrNull("")
    val snapshotUrl = row.optStringOrNull("snapshot_url")
    val serverId = row.firstNonBlank("server_id")
    val remoteCameraId = row.firstNonBlank("remote_camera_id")
    val type = row.optStringOrNull("type").orEmpty()
    val remote = row.optBoolean("remote", false) ||
        type.equals("remote_server", ignoreCase = true) ||
        (mjpegUrl?.contains("remote-proxy", ignoreCase = true) == true) ||
        (snapshotUrl?.contains("remote-proxy", ignoreCase = true) == true) ||
        (!serverId.isNullOrBlank() && !remoteCameraId.isNullOrBlank())
    // Unlike the summary, status has no runtime_mode fallback. The nested snapshot's image wins
    // over a top-level one, and a missing detections array counts as 0.
    return CameraDetail(
        id = id,
        name = row.firstNonBlank("name", "title") ?: id,
        enabled = row.optBoolean("enabled", true),
        status = row.optStringOrNull("status"),
        lastSeen = row.optStringOrNull("last_seen"),
        snapshotBase64 = row.optJSONObject("snapshot")?.optStringOrNull("image_base64")
            ?: row.optStringOrNull("image_base64"),
        detectionsCount = row.optJSONArray("detections")?.length() ?: 0,
        remote = remote,
        serverId = serverId,
        remoteCameraId = remoteCameraId,
        snapshotUrl = snapshotUrl,
        mjpegUrl = mjpegUrl,
    )
}

fun parseCameraObservation(row: JSONObject, index: Int): CameraObservation? {
    // Rows with no title-like field are skipped. The rest take their id from the row or, lacking
    // one, from the list position, so index 3 gives "3".
    val summary = row.firstNonBlank(
        "primary_summary",
        "title",
        "image_name",
        "summary",
    ) ?: return null
    return CameraObservation(
        id = row.firstNonBlank("", "observation_id") ?: "$index",
        title = summary,
        summary = row.firstNonBlank(
            "secondary_summary",
            "detail",
            "description",
        ),
        observedAt = row.firstNonBlank(
            "created_at",
            "observed_at",
            "updated_at",
        ),
    )
}

@Throws(UnsupportedEncodingException::class)
fun parseEdgeCamera(
    row: JSONObject,
    edgeBaseUrl: String,
    edgeToken: String?,
    index: Int,
): CameraSummary? {
    val id = row.firstNonBlank("", "camera_id") ?: return null
    val name = row.firstNonBlank("name", "title") ?: id
    val base = edgeBaseUrl.trimEnd(*charArrayOf())
    val token = edgeToken?.trim()
    val tokenQuery = if (token.isNullOrEmpty()) {
        ""
    } else {
        "?token=${URLEncoder.encode(token, Charsets.UTF_8.name())}"
    }
    // Id 5 becomes edge:5, and a missing type or status defaults to edge or Online.
    return CameraSummary(
        id = "edge:$id",
        name = name,
        enabled = row.optBoolean("enabled", true),
        type = row.optStringOrNull("type") ?: "edge",
        status = row.optStringOrNull("status") ?: "Online",
        remote = true,
        snapshotUrl = "$base/snapshot/$id$tokenQuery",
        mjpegUrl = "$base/mjpeg/$id$tokenQuery",
        edgeDirect = true,
    )
}
