/*
 * Builds an AdminActiveTasksSnapshot from the tasks array, skipping non-object entries and those
 * without a title, and defaulting kind, status and id.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

fun parseAdminActiveTasks(json: JSONObject): AdminActiveTasksSnapshot {
    val arr = json.optJSONArray("tasks") ?: return AdminActiveTasksSnapshot()
    val tasks = mutableListOf<AdminActiveTask>()
    for (i in 0 until arr.length()) {
        val o = arr.optJSONObject(i) ?: continue
        val title = o.optStringOrNull("title") ?: continue
        // A missing id becomes title and index, e.g. Backup at index 0 gives Backup:0; active
        // stays true unless an active key says otherwise.
        tasks.add(
            AdminActiveTask(
                id = o.optStringOrNull("id") ?: "$title:$i",
                kind = o.optStringOrNull("kind") ?: "job",
                title = title,
                status = o.optStringOrNull("status") ?: "running",
                detail = o.optStringOrNull("detail"),
                progress = if (o.has("progress") && !o.isNull("progress")) {
                    o.optInt("progress")
                } else {
                    null
                },
                active = !o.has("active") || o.optBoolean("active", true),
                local = false
            )
        )
    }
    return AdminActiveTasksSnapshot(tasks = tasks)
}
