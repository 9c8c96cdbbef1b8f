/*
 * Turns JSON arrays and objects from the content API into model lists and maps, reading each field
 * with a fallback rather than failing. Every list parser returns an empty list for null input and
 * skips array entries that are not JSON objects. Each list parser also drops entries whose id
 * (draft_id for analytics) is blank. The brand and agent parsers skip those entries inside the
 * loop, while the analytics and draft parsers filter them out after the list is built.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONArray
import org.json.JSONObject

fun parseContentBrandSummaries(array: JSONArray?): List<ContentBrandSummary> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            // Non-object entries and entries with blank ids are skipped, so the result can be
            // shorter than the array.
            val brand = array.optJSONObject(i) ?: continue
            val id = brand.optString("id", "")
            if (id.isBlank()) continue
            add(
                ContentBrandSummary(
                    id = id,
                    name = brand.optString("name", brand.optString("slug", id)),
                    slug = brand.optString("slug", ""),
                    agentCount = brand.optInt("agent_count", 0),
                )
            )
        }
    }
}

fun parseContentAgentSummaries(array: JSONArray?): List<ContentAgentSummary> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val agent = array.optJSONObject(i) ?: continue
            val id = agent.optString("id", "")
            if (id.isBlank()) continue
            add(
                ContentAgentSummary(
                    id = id,
                    name = agent.optString("name", agent.optString("full_name", id)),
                    brandId = agent.optString("brand_id", ""),
                    brandName = agent.optString("brand_name", ""),
                    kind = agent.optString("kind", ""),
                    role = agent.optString("role", ""),
                    platform = agent.optString("platform", ""),
                    status = agent.optString("status", "active"),
                )
            )
        }
    }
}

fun parseContentAnalytics(array: JSONArray?): List<ContentAnalyticsItem> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val row = array.optJSONObject(i) ?: continue
            val metrics = row.optJSONObject("metrics")
            // Only these five metric keys reach the summary; any other key is ignored.
            val keys = listOf("likes", "views", "impressions", "comments", "shares")
            // Known metrics in the order the server sent them
            val summary = buildList {
                if (metrics != null) {
                    metrics.keys()?.forEach { key ->
                        if (key in keys) {
                            // For example, metrics {"likes":5,"reach":9,"views":100} gives
                            // "likes=5, views=100".
                            add("$key=${metrics.opt(key)}")
                        }
                    }
                }
            }.joinToString(", ").ifBlank { "\u2014" }
            add(
                ContentAnalyticsItem(
                    draftId = row.optString("draft_id", ""),
                    platform = row.optString("platform", ""),
                    topic = row.optString("topic", ""),
                    score = row.optDouble("engagement_score", 0.0),
                    summary = summary,
                )
            )
        }
    }.filter { it.draftId.isNotBlank() }
}

fun parseContentDrafts(array: JSONArray?): List<ContentDraft> {
    if (array == null) return emptyList()
    return buildList {
        for (i in 0 until array.length()) {
            val draft = array.optJSONObject(i) ?: continue
            add(
                ContentDraft(
                    id = draft.optString("id", ""),
                    platform = draft.optString("platform", ""),
                    status = draft.optString("status", ""),
                    topic = draft.optString("topic", draft.optString("title", "")),
                    caption = draft.optString("caption", ""),
                    brandId = draft.optString("brand_id", ""),
                    scheduledPublishAt = draft.optStringOrNull("scheduled_publish_at"),
                    variantLabel = draft.optStringOrNull("variant_label"),
                    variantWinner = draft.optBoolean("variant_winner", false),
                    webhookStatus = draft.optStringOrNull("webhook_status"),
                )
            )
        }
    }.filter { it.id.isNotBlank() }
}

fun parseContentStatusMap(obj: JSONObject?): Map<String, Int> {
    if (obj == null) return emptyMap()
    return buildMap {
        // Each key is kept as it is; a value that cannot be read as an int becomes 0.
        obj.keys().forEach { key ->
            put(key, obj.optInt(key, 0))
        }
    }
}
