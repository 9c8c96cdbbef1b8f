/*
 * Holds one editorial summary of content: counts of brands, agents, drafts and calendar items,
 * drafts per status, and per-brand and per-agent summaries, all empty by default.
 */
package cz.pelvimex.ai.data.api

data class ContentEditorialOverview(
    val brands: Int = 0,
    val agents: Int = 0,
    val drafts: Int = 0,
    val calendarItems: Int = 0,
    val draftsByStatus: Map<String, Int> = emptyMap(),
    val brandSummaries: List<ContentBrandSummary> = emptyList(),
    val agentSummaries: List<ContentAgentSummary> = emptyList()
)
