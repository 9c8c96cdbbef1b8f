/*
 * Stored outcome for one domain, stamped with epoch milliseconds when constructed.
 */
package cz.pelvimex.ai.sync

data class SyncDomainResultRecord(
    val domain: String,
    val ok: Boolean,
    val message: String,
    val recordedAt: Long = System.currentTimeMillis(),
)
