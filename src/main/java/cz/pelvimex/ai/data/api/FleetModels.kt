/*
 * Turns server JSON into the fleet overview and generated-file detail models, trying alternate key
 * names and filling defaults for missing fields.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

fun parseFleetOverview(json: JSONObject): FleetOverview {
    val summaryObj = json.optJSONObject("summary")
    // The summary stays null when no "summary" object was sent; each count keeps the text form of
    // whatever value arrived, so numbers and strings both fit.
    val summary = summaryObj?.let {
        FleetSummary(
            edgeOnline = it.opt("edge_online")?.toString(),
            edgeTotal = it.opt("edge_servers")?.toString(),
            remoteCameras = it.opt("remote_cameras")?.toString(),
            networkDevices = it.opt("network_devices")?.toString(),
        )
    }
    val edgeServers = mutableListOf<EdgeServer>()
    for (o in mergeJsonObjects(json.optJSONArray("edge_servers"))) {
        // Servers with no id under either key are skipped, and a missing name falls back to the
        // id.
        val id = o.firstNonBlank("id", "server_id") ?: continue
        edgeServers.add(
            EdgeServer(
                id = id,
                name = o.firstNonBlank("name", "label") ?: id,
                baseUrl = o.optStringOrNull("base_url"),
                online = o.optBoolean("online", false),
                authOk = o.optBoolean("auth_ok", false),
                camerasCount = o.opt("cameras_count")?.toString(),
            ),
        )
    }
    return FleetOverview(summary = summary, edgeServers = edgeServers)
}

fun parseGeneratedFileDetail(json: JSONObject): GeneratedFileDetail {
    // The detail may be wrapped in "entry" or "item"; otherwise the top-level object itself is
    // read.
    val entry = json.optJSONObject("entry") ?: json.optJSONObject("item") ?: json
    val id = entry.firstNonBlank("id", "entry_id") ?: "file"
    return GeneratedFileDetail(
        id = id,
        title = entry.firstNonBlank("title", "name", "filename", "path") ?: id,
        path = entry.firstNonBlank("path", "file_path", "relative_path"),
        kind = entry.optStringOrNull("kind"),
        contentPreview = entry.firstNonBlank("content_preview", "preview", "snippet", "text"),
        mimeType = entry.firstNonBlank("mime_type", "content_type"),
        sizeBytes = entry.optLong("size_bytes", entry.optLong("size", -1L)).takeIf { it >= 0L },
    )
}
