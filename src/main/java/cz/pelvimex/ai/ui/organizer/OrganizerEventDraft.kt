/*
 * Holds an event's fields as plain strings, all with defaults.
 */
package cz.pelvimex.ai.ui.organizer

/**
 * Only eventId can be null; every other field defaults to an empty string.
 */
data class OrganizerEventDraft(
    val eventId: String? = null,
    val title: String = "",
    val startsAt: String = "",
    val endsAt: String = "",
    val status: String = "",
    val location: String = "",
    val notes: String = "",
)
