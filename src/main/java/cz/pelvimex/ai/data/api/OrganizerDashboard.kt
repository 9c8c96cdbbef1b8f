package cz.pelvimex.ai.data.api

/**
 * inboxCount may come from a server count rather than a list length.
 */
data class OrganizerDashboard(
    val events: List<OrganizerEvent>,
    val inboxCount: Int,
)
