/*
 * Turns one platform module's JSON response into a PlatformModuleSnapshot. parsePlatformModule
 * picks a nested object for the module, or the root if there is none. collectRows flattens that
 * object's scalar fields into labelled rows. collectItems builds list entries from the first known
 * array on the root or the nested object. The result keeps at most 24 rows and 30 items.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * These keys never become rows: the availability and ok flags, plus the array keys that feed items
 * instead.
 */
private val SKIPPED_KEYS = setOf(
    "ok",
    "available",
    "items",
    "accounts",
    "brands",
    "storyboards",
    "assets",
    "presets",
)

private fun humanizeKey(key: String): String =
    key.replace('_', ' ').replaceFirstChar { it.uppercaseChar() }

/**
 * Returns display text for a scalar, or null for null, nested objects, arrays and blank text;
 * booleans map to two fixed words.
 */
private fun scalarOrNull(value: Any?): String? {
    if (value == null || value == JSONObject.NULL) return null
    if (value is JSONObject || value is JSONArray) return null
    return when (value) {
        is Boolean -> if (value) "ano" else "ne"
        else -> value.toString().trim().takeIf(String::isNotEmpty)
    }
}

private fun collectRows(
    source: JSONObject?,
    prefix: String = "",
    depth: Int = 0,
): List<PlatformStatusRow> {
    // Only the top object and one level of child objects become rows, and deeper objects are
    // dropped. A child's key becomes the prefix, so {"queue": {"size": 3}} gives the label "Queue
    // · Size" with value "3". Arrays are ignored here.
    if (source == null || depth > 1) return emptyList()
    val rows = mutableListOf<PlatformStatusRow>()
    val keys = source.keys()
    while (keys.hasNext()) {
        val key = keys.next()
        if (key in SKIPPED_KEYS) continue
        val value = source.opt(key)
        val scalar = scalarOrNull(value)
        when {
            scalar != null -> {
                val label = if (prefix.isBlank()) humanizeKey(key) else "$prefix · ${humanizeKey(key)}"
                rows.add(PlatformStatusRow(label, scalar))
            }
            value is JSONObject -> {
                rows.addAll(collectRows(value, humanizeKey(key), depth + 1))
            }
        }
    }
    return rows
}

private fun collectItems(array: JSONArray?): List<PlatformItem> {
    if (array == null) return emptyList()
    val items = mutableListOf<PlatformItem>()
    for (index in 0 until array.length()) {
        val entry = array.opt(index)
        when (entry) {
            is JSONObject -> {
                // An object entry with none of these keys is skipped; entries that are neither
                // objects nor strings are ignored.
                val title = entry.firstNonBlank(
                    "title",
                    "name",
                    "label",
                    "id",
                    "account_id",
                    "project",
                ) ?: continue
                items.add(
                    PlatformItem(
                        title = title,
                        subtitle = entry.firstNonBlank("description", "summary", "detail", "path", "provider"),
                        state = entry.firstNonBlank("status", "state", "stage", "phase"),
                    ),
                )
            }
            is String -> {
                val title = entry.trim().takeIf { it.isNotEmpty() } ?: continue
                items.add(PlatformItem(title = title))
            }
        }
    }
    return items
}

/**
 * Key order sets priority: the first key holding an array wins.
 */
private fun firstArray(json: JSONObject, vararg keys: String): JSONArray? {
    for (key in keys) {
        json.optJSONArray(key)?.let { return it }
    }
    return null
}

fun parsePlatformModule(module: PlatformModule, json: JSONObject): PlatformModuleSnapshot {
    // Falls back to the root when the module has no nested key or the response lacks that object.
    val nested = when (module) {
        PlatformModule.Guard -> json.optJSONObject("state")
        PlatformModule.Studio -> json.optJSONObject("status")
        PlatformModule.Mining -> json.optJSONObject("status")
        PlatformModule.DarkWeb -> json.optJSONObject("shield")
        PlatformModule.Media -> json.optJSONObject("voice")
        else -> null
    } ?: json

    val rootItems = firstArray(
        json,
        "items",
        "accounts",
        "brands",
        "storyboards",
        "assets",
        "presets",
    )
    val nestedItems = firstArray(
        nested,
        "items",
        "accounts",
        "brands",
        "storyboards",
        "assets",
        "presets",
    )
    // An array on the root wins over one on the nested object.
    val itemSource = rootItems ?: nestedItems
    val transport = when (module) {
        // Without a shield object the nested walk already reads the transport object.
        PlatformModule.DarkWeb -> json.optJSONObject("transport")?.takeIf { nested !== json }
        else -> null
    }

    // Nested rows come first, so the 24-row cap cuts transport rows before status rows.
    val rows = buildList {
        addAll(collectRows(nested))
        addAll(collectRows(transport, prefix = "Transport"))
    }.take(24)

    return PlatformModuleSnapshot(
        module = module,
        available = json.optBoolean("available", nested.optBoolean("available", true)),
        detail = json.firstNonBlank("detail", "error", "message")
            ?: nested.firstNonBlank("detail", "error", "message"),
        rows = rows,
        items = collectItems(itemSource).take(30),
    )
}
