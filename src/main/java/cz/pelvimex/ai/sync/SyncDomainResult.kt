/*
 * Outcome of syncing one domain, with count defaulting to zero.
 */
package cz.pelvimex.ai.sync

data class SyncDomainResult(
    val domain: String,
    val ok: Boolean,
    val message: String,
    val count: Int = 0,
)
