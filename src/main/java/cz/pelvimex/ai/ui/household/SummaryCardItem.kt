/*
 * Wraps HouseholdSummaryCard as the screen's summary list item and passes all five arguments
 * through unchanged, in the same order.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.runtime.Composable
import cz.pelvimex.ai.data.api.HouseholdOverview
import cz.pelvimex.ai.data.api.HouseholdScanResult

@Composable
internal fun SummaryCardItem(
    overview: HouseholdOverview?,
    lastLanScan: HouseholdScanResult?,
    scanMessage: String?,
    isScanningLan: Boolean,
    onScanLan: () -> Unit
) {
    HouseholdSummaryCard(overview, lastLanScan, scanMessage, isScanningLan, onScanLan)
}
