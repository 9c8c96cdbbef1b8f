/*
 * Holds one media entry read from the device's media store and turns it into a JSON metadata
 * string tagged with the caller's device id.
 */
package cz.pelvimex.ai.device

import android.net.Uri
import org.json.JSONObject

data class DeviceMediaItem(
    val mediaId: Long,
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val sizeBytes: Long,
    val width: Int,
    val height: Int,
    val capturedAt: String,
    val latitude: Double?,
    val longitude: Double?,
    val isVideo: Boolean,
) {
    /**
     * A null latitude or longitude leaves that key out of the JSON, since org.json drops a key
     * that is put with null.
     */
    fun metadataJson(deviceId: String): String = JSONObject()
        .put("source", "android_native")
        .put("device_id", deviceId)
        .put("filename", displayName)
        .put("mime_type", mimeType)
        .put("size_bytes", sizeBytes)
        .put("width", width)
        .put("height", height)
        .put("captured_at", capturedAt)
        .put("external_id", "android-media-$mediaId")
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("is_video", isVideo)
        .toString()
}
