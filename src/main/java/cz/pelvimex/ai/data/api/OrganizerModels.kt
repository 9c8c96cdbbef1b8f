/*
 * Turns organizer and notification JSON, whose field names vary, into the app's data classes. Each
 * parser accepts several alternative keys per field and tries them in the listed order. It fills
 * in defaults where a field is missing and drops rows only when they cannot be shown.
 * parseOrganizerDashboard combines the event rows from several payload locations, then builds its
 * days through parseOrganizerDay, which uses parseOrganizerEvent for each row.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONObject

fun parseOrganizerDashboard(json: JSONObject): OrganizerDashboard {
    // Event rows may sit at the top level, under "dashboard" or under "upcoming"; all four arrays
    // are combined.
    val eventRows = mergeJsonObjects(
        json.optJSONArray("events"),
        json.optJSONArray("items"),
        json.optJSONObject("dashboard")?.optJSONArray("events"),
        json.optJSONObject("upcoming")?.optJSONArray("items"),
    )
    val events = eventRows.mapIndexedNotNull { index, obj -> parseOrganizerEvent(obj, index) }

    // With an "inbox" object, its "count" wins, then the length of its "items", then 0.
    // "inbox_count" is read only when no "inbox" object exists.
    val inboxCount = json.optJSONObject("inbox")?.let { inbox ->
        inbox.optInt("count", inbox.optJSONArray("items")?.length() ?: 0)
    } ?: json.optInt("inbox_count", 0)

    // Days come only from the "days" payload; rows without a date are skipped.
    val days = mergeJsonObjects(json.optJSONArray("days")).mapNotNull(::parseOrganizerDay)

    return OrganizerDashboard(events, inboxCount, days, json.optBoolean("light_rag", false))
}

fun parseOrganizerDay(row: JSONObject): OrganizerDay? {
    val day = row.firstNonBlank("day", "date") ?: return null
    val events = mergeJsonObjects(row.optJSONArray("events")).mapIndexedNotNull { index, obj -> parseOrganizerEvent(obj, index) }
    // The server's count wins, since it may count events the day does not list.
    return OrganizerDay(day, row.firstNonBlank("label"), row.optInt("event_count", events.size), events)
}

fun parseOrganizerEvent(row: JSONObject, index: Int): OrganizerEvent? {
    // Without an id the row index is used, so the third row becomes "event-2".
    val id = row.firstNonBlank("id", "event_id") ?: "event-$index"
    // An event with no title is dropped.
    val title = row.firstNonBlank("title", "name", "summary") ?: return null
    return OrganizerEvent(
        id = id,
        title = title,
        startAt = row.firstNonBlank("start_at", "start", "starts_at", "begin_at"),
        endAt = row.firstNonBlank("end_at", "end", "ends_at", "finish_at"),
        status = row.optStringOrNull("status"),
        calendarName = row.firstNonBlank("calendar_name", "calendar_label"),
        location = row.firstNonBlank("location", "place", "venue"),
        notes = row.firstNonBlank("notes", "note", "description"),
    )
}

fun parseNotificationInbox(json: JSONObject): NotificationInbox {
    val rows = mergeJsonObjects(json.optJSONArray("items"))
    val items = rows.mapIndexedNotNull { index, obj -> parseNotificationItem(obj, index) }
    val unread = items.count { !it.read }
    // The server's "unread" wins; otherwise the unread count is taken from the parsed items.
    return NotificationInbox(items, json.optInt("unread", unread))
}

fun parseNotificationItem(row: JSONObject, index: Int): NotificationItem {
    val id = row.firstNonBlank("id", "notification_id") ?: "n-$index"
    // A notification is never dropped; a missing title gets a fixed fallback.
    val title = row.firstNonBlank("title", "subject") ?: "Notifikace"
    return NotificationItem(
        id = id,
        title = title,
        message = row.firstNonBlank("message", "body", "detail"),
        kind = row.optStringOrNull("kind"),
        createdAt = row.firstNonBlank("created_at", "updated_at"),
        read = row.optBoolean("read", row.optBoolean("is_read", false)),
    )
}
