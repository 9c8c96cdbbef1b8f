/*
 * Immutable camera record: only id, name and enabled are required, and every other field defaults
 * to null, zero or false, so callers may omit unknown values.
 */
package cz.pelvimex.ai.data.api

data class CameraDetail(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val status: String? = null,
    val lastSeen: String? = null,
    val snapshotBase64: String? = null,
    val detectionsCount: Int = 0,
    val remote: Boolean = false,
    val serverId: String? = null,
    val remoteCameraId: String? = null,
    val snapshotUrl: String? = null,
    val mjpegUrl: String? = null,
    val edgeDirect: Boolean = false
)
