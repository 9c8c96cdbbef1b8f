/*
 * Immutable record where only id and name are required; other strings default to empty, and status
 * defaults to "active".
 */
package cz.pelvimex.ai.data.api

data class ContentAgentSummary(
    val id: String,
    val name: String,
    val brandId: String = "",
    val brandName: String = "",
    val kind: String = "",
    val role: String = "",
    val platform: String = "",
    val status: String = "active",
)
