/*
 * Holds a brand's id, display name, slug and agent count.
 */
package cz.pelvimex.ai.data.api

data class ContentBrandSummary(
    val id: String,
    val name: String,
    val slug: String = "",
    val agentCount: Int = 0,
)
