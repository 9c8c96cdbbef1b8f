package cz.pelvimex.ai.data.api

/**
 * inboxCount may come from a server count rather than a list length.
 */
data class OrganizerDashboard(
    val events: List<OrganizerEvent>,
    val inboxCount: Int,
    // Upcoming days as the server groups them, and whether its LightRAG store is connected.
    val days: List<OrganizerDay> = emptyList(),
    val hasLightRag: Boolean = false,
)
