/*
 * Calendar event from organizer payloads; every field except id and title may be null.
 */
package cz.pelvimex.ai.data.api

data class OrganizerEvent(
    val id: String,
    val title: String,
    val startAt: String?,
    val endAt: String?,
    val status: String?,
    val calendarName: String?,
    val location: String?,
    val notes: String?,
)
