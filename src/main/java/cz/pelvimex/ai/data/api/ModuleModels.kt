/*
 * Turns server JSON payloads into the app's model objects for messaging, wellness, learning,
 * autonomous research status, generated files, settings and the hub file browser, and formats byte
 * sizes for display. Each parser accepts an optional wrapper object and several alternative key
 * names, falls back to defaults or index-based ids, and drops list entries that lack a required id
 * or title. The functions keep no state and can be called in any order. The one exception to
 * self-containment is parseMessengerHub, which takes its conversation list from the caller rather
 * than from the comms JSON.
 */
package cz.pelvimex.ai.data.api

import java.util.Locale
import org.json.JSONObject

/**
 * The conversations are not read from commsJson; the caller parses them separately, for example
 * with parseMessengerConversations, and passes them in.
 */
fun parseMessengerHub(commsJson: JSONObject, conversations: List<MessengerConversation>): MessengerHub {
    val sources = mergeJsonObjects(commsJson.optJSONArray("sources")).mapNotNull { obj ->
        val id = obj.optString("id").ifBlank { return@mapNotNull null }
        CommsSource(
            id = id,
            label = obj.firstNonBlank("label", "name") ?: id,
            enabled = obj.optBoolean("enabled", false),
        )
    }
    // A device needs device_id or id. Its name falls back through three keys and then to the id
    // itself.
    val linked = mergeJsonObjects(commsJson.optJSONArray("linked_devices")).mapNotNull { obj ->
        val deviceId = obj.firstNonBlank("device_id", "id") ?: return@mapNotNull null
        CommsDeviceLink(
            deviceId = deviceId,
            deviceName = obj.firstNonBlank("device_name", "name", "label") ?: deviceId,
            platform = obj.optStringOrNull("platform"),
            smsBridgeEnabled = obj.optBoolean("sms_bridge_enabled", false),
        )
    }
    return MessengerHub(sources = sources, linkedDevices = linked, dmConversations = conversations)
}

/**
 * Titles are chosen in this order: an explicit title, name or label; then a member's display name;
 * then the fixed "Konverzace".
 */
fun parseMessengerConversations(json: JSONObject, myUserId: String = ""): List<MessengerConversation> {
    return mergeJsonObjects(json.optJSONArray("conversations")).mapNotNull { obj ->
        val id = obj.firstNonBlank("conversation_id", "id") ?: return@mapNotNull null
        val memberIds = obj.optJSONArray("member_ids")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                arr.optString(i).takeIf(String::isNotBlank)
            }
        } ?: emptyList()
        val memberNames = obj.optJSONObject("member_names")
        // Blank ids were already filtered out above. With the default empty myUserId, the
        // counterpart is simply the first member.
        val counterpartId = memberIds.firstOrNull { it != myUserId && it.isNotBlank() }
        // Example: with members ["me","u2"], myUserId "me" and member_names {"u2":"Eva"}, the
        // title becomes "Eva". If u2 has no name, the first non-blank name of any member is used,
        // which can be the user's own.
        val fallbackName = counterpartId?.let { memberNames?.optStringOrNull(it) }
            ?: memberIds.mapNotNull { memberNames?.optStringOrNull(it) }.firstOrNull { it.isNotBlank() }
        MessengerConversation(
            id = id,
            title = obj.firstNonBlank("title", "name", "label") ?: fallbackName ?: "Konverzace",
            updatedAt = obj.optStringOrNull("updated_at"),
            memberIds = memberIds,
            parentId = obj.optStringOrNull("parent_id").orEmpty(),
            doAi = obj.optBoolean("do_ai", false),
        )
    }
}

/**
 * The dashboard wrapper is optional; without it, the top-level object is read directly.
 */
fun parseWellnessDashboard(json: JSONObject): WellnessDashboard {
    val dashboard = json.optJSONObject("dashboard") ?: json
    val exercises = mergeJsonObjects(
        dashboard.optJSONArray("exercises"),
        dashboard.optJSONArray("items"),
        // Without a dashboard wrapper this is the array already read above.
        json.optJSONArray("exercises")?.takeIf { dashboard !== json },
    ).mapIndexedNotNull { index, obj ->
        val id = obj.firstNonBlank("id", "exercise_id") ?: "ex-$index"
        // An exercise without any title key is skipped.
        val title = obj.firstNonBlank("title", "name", "label") ?: return@mapIndexedNotNull null
        // done_today wins over completed_today. If both are missing, the exercise counts as not
        // done.
        WellnessExercise(
            id = id,
            title = title,
            doneToday = obj.optBoolean("done_today", obj.optBoolean("completed_today", false)),
            streak = obj.optInt("streak", 0),
        )
    }
    // A reminder's title can also come from message. If no title is found, the reminder is
    // dropped, and the fallback id "med-<index>" follows the same indexing as exercises.
    val reminders = mergeJsonObjects(
        dashboard.optJSONArray("medication_reminders"),
        dashboard.optJSONArray("reminders"),
    ).mapIndexedNotNull { index, obj ->
        val title = obj.firstNonBlank("title", "name", "medication", "label") ?: obj.optStringOrNull("message")
            ?: return@mapIndexedNotNull null
        WellnessMedicationReminder(
            id = obj.firstNonBlank("id", "medication_id", "reminder_id") ?: "med-$index",
            title = title,
        )
    }
    return WellnessDashboard(
        exercises = exercises,
        medicationReminders = reminders,
        summary = dashboard.firstNonBlank("summary", "headline", "message"),
    )
}

/**
 * The score comes from the assessment object (in the overview, else at the top level) before the
 * overview's own fields.
 */
fun parseLearningOverview(json: JSONObject): LearningOverview {
    val overview = json.optJSONObject("overview") ?: json
    val assessment = overview.optJSONObject("assessment") ?: json.optJSONObject("assessment")
    val summaryPayload = overview.optJSONObject("summary") ?: json.optJSONObject("summary")
    val focusSummary = summaryPayload?.optJSONObject("focus_summary")
    val score = assessment?.firstNonBlank("overall_score", "score")
        ?: overview.firstNonBlank("overall_score", "score")
    // Items are gathered from up to six arrays. An id falls back to topic_key and then
    // "l-<index>", and a title can fall back to topic_key too.
    val items = mergeJsonObjects(
        json.optJSONArray("items"),
        // Without an overview wrapper this is the array already read above.
        overview.optJSONArray("items")?.takeIf { overview !== json },
        overview.optJSONArray("recent"),
        json.optJSONArray("focus_topics"),
        json.optJSONArray("review_queue"),
        json.optJSONArray("topics"),
    ).mapIndexedNotNull { index, obj ->
        val id = obj.firstNonBlank("id", "item_id", "topic_key") ?: "l-$index"
        val title = obj.firstNonBlank("title", "name", "label", "topic_label", "topic_key") ?: return@mapIndexedNotNull null
        LearningItem(
            id = id,
            title = title,
            status = obj.optStringOrNull("status") ?: obj.optJSONObject("meta")?.optStringOrNull("focus_status"),
            updatedAt = obj.firstNonBlank("updated_at", "created_at"),
        )
    }
    return LearningOverview(
        score = score,
        summary = overview.firstNonBlank("summary", "headline") ?: buildString {
            if (summaryPayload != null) {
                append("Témata ${summaryPayload.optInt("topics_total", 0)}")
                append(" · focus ${summaryPayload.optInt("focus_topics_total", 0)}")
                append(" · review ${summaryPayload.optInt("review_queue_total", 0)}")
            }
        }.takeIf(String::isNotBlank),
        items = items,
        topicsTotal = summaryPayload?.optInt("topics_total", 0) ?: 0,
        focusTopicsTotal = summaryPayload?.optInt("focus_topics_total", 0) ?: 0,
        reviewQueueTotal = summaryPayload?.optInt("review_queue_total", 0) ?: 0,
        focusActive = focusSummary?.optInt("active", 0) ?: 0,
        focusCritical = focusSummary?.optInt("critical", 0) ?: 0,
        focusNeedsReview = focusSummary?.optInt("needs_review", 0) ?: 0,
    )
}

/**
 * When autonomous_research exists, root is that object. Otherwise root is the top-level JSON, not
 * runtime. Each counter is read from root first, then from runtime, then defaults to 0.
 */
fun parseAutonomousLearningStatus(json: JSONObject): AutonomousLearningStatus {
    val runtime = json.optJSONObject("runtime") ?: json
    val research = runtime.optJSONObject("autonomous_research")
    val root = research ?: json
    val doneQueries = root.optInt(
        "progress_done_queries",
        runtime.optInt("progress_done_queries", 0),
    )
    val totalQueries = root.optInt(
        "progress_total_queries",
        runtime.optInt("progress_total_queries", 0),
    )
    val doneTargets = root.optInt(
        "progress_done_targets",
        runtime.optInt("progress_done_targets", 0),
    )
    val totalTargets = root.optInt(
        "progress_total_targets",
        runtime.optInt("progress_total_targets", 0),
    )
    // Query progress takes precedence over target progress. Integer division truncates: 3 of 8
    // queries gives 37. With both totals at 0, no percentage is reported.
    val percent = when {
        totalQueries > 0 -> ((doneQueries * 100) / totalQueries).coerceIn(0, 100)
        totalTargets > 0 -> ((doneTargets * 100) / totalTargets).coerceIn(0, 100)
        else -> null
    }
    val currentStage = root.optStringOrNull("current_stage")
        ?: runtime.optStringOrNull("current_stage")
    val schedulerStatus = root.optStringOrNull("scheduler_status")
        ?: runtime.optStringOrNull("scheduler_status")
    // A stage outside the idle/finished set forces active. Otherwise the status is inactive only
    // if the scheduler status is missing or not a running value AND the queries are absent or
    // complete.
    val active = when {
        currentStage != null && currentStage.lowercase() !in setOf("waiting", "idle", "not_due_yet", "completed", "done", "") -> true
        // The elvis operator binds tighter than &&, so a missing scheduler status counts as not
        // running. Example: stage "done", scheduler "idle" and 5 of 10 queries still come out
        // active, because the queries are unfinished.
        schedulerStatus?.lowercase()?.let { it !in setOf("running", "active", "in_progress") } ?: true &&
            (totalQueries <= 0 || doneQueries >= totalQueries) -> false
        else -> true
    }
    return AutonomousLearningStatus(
        stage = currentStage,
        statusLabel = root.optStringOrNull("status_label_human")
            ?: root.optStringOrNull("status_label")
            ?: root.optStringOrNull("status"),
        activityLabel = root.optStringOrNull("current_activity_label")
            ?: root.optStringOrNull("current_activity")
            ?: runtime.optStringOrNull("current_activity_label"),
        currentTarget = root.optStringOrNull("current_target")
            ?: runtime.optStringOrNull("current_target"),
        progressPercent = percent,
        doneQueries = doneQueries,
        totalQueries = totalQueries,
        doneTargets = doneTargets,
        totalTargets = totalTargets,
        schedulerStatus = schedulerStatus,
        isActive = active,
    )
}

fun parseGeneratedFiles(json: JSONObject): List<GeneratedFileEntry> {
    return mergeJsonObjects(
        json.optJSONArray("items"),
        json.optJSONArray("entries"),
    ).mapIndexedNotNull { index, obj ->
        val id = obj.firstNonBlank("id", "entry_id") ?: "f-$index"
        // The title can fall back to filename or path. An entry with none of these keys is
        // dropped.
        val title = obj.firstNonBlank("title", "name", "filename", "path") ?: return@mapIndexedNotNull null
        GeneratedFileEntry(
            id = id,
            title = title,
            path = obj.firstNonBlank("path", "file_path", "relative_path"),
            kind = obj.optStringOrNull("kind"),
            updatedAt = obj.firstNonBlank("updated_at", "created_at"),
        )
    }
}

fun parseServerSettings(json: JSONObject): ServerSettingsProfile {
    val profile = json.optJSONObject("profile") ?: json
    // The assistant and memory objects are looked up at the top level before inside the profile.
    val assistant = json.optJSONObject("assistant") ?: profile.optJSONObject("assistant")
    val memory = json.optJSONObject("memory") ?: profile.optJSONObject("memory")
    return ServerSettingsProfile(
        displayName = profile.firstNonBlank("display_name", "name", "full_name"),
        email = profile.optStringOrNull("email"),
        locale = profile.optStringOrNull("locale"),
        assistantName = assistant?.firstNonBlank("name", "assistant_name"),
        memoryEnabled = memory?.optBoolean("enabled", true) ?: true,
    )
}

fun parseHubFileRoots(json: JSONObject): List<HubFileRoot> {
    val overview = json.optJSONObject("overview")
    // Roots inside the overview wrapper win. If the overview has no roots array, the top-level
    // roots are used.
    val rootsArray = overview?.optJSONArray("roots") ?: json.optJSONArray("roots")
    return mergeJsonObjects(rootsArray).mapNotNull { obj ->
        val key = obj.firstNonBlank("key", "root_key", "id") ?: return@mapNotNull null
        HubFileRoot(
            key = key,
            label = obj.firstNonBlank("label", "name", "title") ?: key,
        )
    }
}

/**
 * rootKey and path are the values requested by the caller. They are used only when the response
 * does not echo its own values.
 */
fun parseHubFileListing(json: JSONObject, rootKey: String, path: String): HubFileListing {
    val listing = json.optJSONObject("listing") ?: json
    return HubFileListing(
        rootKey = listing.firstNonBlank("root_key", "root") ?: rootKey,
        path = listing.firstNonBlank("path", "relative_path") ?: path,
        entries = mergeJsonObjects(
            listing.optJSONArray("entries"),
            listing.optJSONArray("items"),
        ).mapNotNull { obj ->
            val name = obj.firstNonBlank("name", "filename") ?: return@mapNotNull null
            HubFileEntry(
                name = name,
                path = obj.firstNonBlank("path", "relative_path") ?: name,
                isDir = obj.optBoolean("is_dir", obj.optBoolean("is_directory", obj.optString("kind") == "directory")),
                sizeBytes = obj.optLong("size_bytes", -1L).takeIf { it >= 0L },
                sizeHuman = obj.firstNonBlank("size_human"),
                modifiedAt = obj.firstNonBlank("modified_at", "updated_at"),
            )
        },
    )
}

/**
 * The preview keeps the requested root and path as given. If no text key is present, the content
 * is an empty string.
 */
fun parseHubFilePreview(json: JSONObject, rootKey: String, path: String): HubFilePreview {
    return HubFilePreview(
        rootKey = rootKey,
        path = path,
        preview = json.firstNonBlank("preview", "content", "text").orEmpty(),
    )
}

/**
 * A non-blank human-readable label is returned unchanged. Otherwise the size is formatted in
 * binary units, with Locale.US forcing a dot decimal separator.
 */
fun formatBytesLabel(bytes: Long?, human: String? = null): String? {
    if (!human.isNullOrBlank()) return human
    if (bytes == null) return null
    return when {
        // Examples: 512 gives "512 B", 1536 gives "1.5 KB", 5242880 gives "5.0 MB", and gigabytes
        // get two decimals.
        bytes < 1024L -> "$bytes B"
        bytes < 1024L * 1024L -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024L * 1024L -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0))
        else -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024.0 * 1024.0))
    }
}
