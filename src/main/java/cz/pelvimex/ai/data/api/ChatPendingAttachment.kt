package cz.pelvimex.ai.data.api

import org.json.JSONObject

/**
 * By default an attachment is treated as an image: route "image", isImage true.
 */
data class ChatPendingAttachment(
    val jobId: String,
    val filename: String,
    val route: String = "image",
    val localUri: String? = null,
    val isImage: Boolean = true,
)

/**
 * The upload answer; null without a job id. The file name falls back to the one sent, and a
 * missing image flag is read from the route.
 */
fun parseChatPendingAttachment(json: JSONObject, fallbackName: String): ChatPendingAttachment? {
    val jobId = json.firstNonBlank("job_id", "id") ?: return null
    val route = json.firstNonBlank("route") ?: "image"
    return ChatPendingAttachment(
        jobId = jobId,
        filename = json.firstNonBlank("filename", "name") ?: fallbackName,
        route = route,
        isImage = if (json.has("is_image")) json.optBoolean("is_image") else route == "image",
    )
}
