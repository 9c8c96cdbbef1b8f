package cz.pelvimex.ai.data.api

/**
 * One upcoming day of the organizer dashboard. [day] is the ISO date; [eventCount] is the server's
 * count, so a day is free only when it says 0, whatever [events] holds.
 */
data class OrganizerDay(
    val day: String,
    val label: String?,
    val eventCount: Int,
    val events: List<OrganizerEvent>,
)
