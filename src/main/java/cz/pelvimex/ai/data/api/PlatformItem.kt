/*
 * A display row with a required title and optional subtitle and state.
 */
package cz.pelvimex.ai.data.api

data class PlatformItem(
    val title: String,
    val subtitle: String? = null,
    val state: String? = null,
)
