/*
 * Parsed fleet result: an optional summary plus the edge servers found.
 */
package cz.pelvimex.ai.data.api

data class FleetOverview(
    val summary: FleetSummary?,
    val edgeServers: List<EdgeServer>,
)
