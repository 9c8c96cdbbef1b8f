/*
 * Holds the outcome of one network scan, as read by parseHouseholdScanResult.
 */
package cz.pelvimex.ai.data.api

data class HouseholdScanResult(
    val ok: Boolean,
    val totalFound: Int,
    val scannedCidrs: Int,
    val message: String?,
)
