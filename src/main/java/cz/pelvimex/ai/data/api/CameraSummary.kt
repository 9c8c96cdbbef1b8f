/*
 * Describes one camera for listing: identity, enabled flag, optional type and status, an inline
 * Base64 snapshot and, for remote cameras, server ids and stream URLs.
 */
package cz.pelvimex.ai.data.api

data class CameraSummary(
    val id: String,
    val name: String,
    val enabled: Boolean,
    val type: String? = null,
    val status: String? = null,
    val snapshotBase64: String? = null,
    val remote: Boolean = false,
    val serverId: String? = null,
    val remoteCameraId: String? = null,
    /** Remote server snapshot URL. */
    val snapshotUrl: String? = null,
    /** Remote server MJPEG URL. */
    val mjpegUrl: String? = null,
    val edgeDirect: Boolean = false,
)
