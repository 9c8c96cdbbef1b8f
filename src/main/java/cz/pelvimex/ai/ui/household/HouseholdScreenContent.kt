/*
 * Draws the household screen purely from state and callbacks handed in by the caller, keeping no
 * state of its own beyond one remembered connect lambda per network. Before any overview exists it
 * shows only a centred spinner. Otherwise a single LazyColumn stacks an optional error, the
 * summary card with the LAN scan action, the Wi-Fi header, then nearby networks or a hint, and
 * finally a device count header with device cards or a hint. Every row carries a key so Compose
 * can match rows across recompositions.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cz.pelvimex.ai.data.api.HouseholdOverview
import cz.pelvimex.ai.data.api.HouseholdScanResult
import cz.pelvimex.ai.data.api.NearbyWifiNetwork
import cz.pelvimex.ai.data.api.WifiVaultEntry
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroMutedText

/** Obsah obrazovky: spinner pri prvnim nacitani, jinak seznam sekci. */
@Composable
private fun HouseholdScreenContent(
    padding: PaddingValues,
    isLoading: Boolean,
    overview: HouseholdOverview?,
    errorMessage: String?,
    lastLanScan: HouseholdScanResult?,
    scanMessage: String?,
    isScanningLan: Boolean,
    onScanLan: () -> Unit,
    wifiMessage: String?,
    wifiVault: List<WifiVaultEntry>,
    nearbyWifi: List<NearbyWifiNetwork>,
    isScanningWifi: Boolean,
    onScanWifi: () -> Unit,
    onExportWifi: () -> Unit,
    isConnectingWifi: Boolean,
    onConnectWifi: (NearbyWifiNetwork) -> Unit,
) {
    // The spinner replaces everything only on the first load; a reload with an existing overview
    // keeps the list visible.
    if (isLoading && overview == null) {
        Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = hiroAccent)
        }
        // Returning here skips the LazyColumn entirely, so no section is drawn under the spinner.
        return
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(padding),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The error row sits above the summary but does not hide the other sections.
        if (errorMessage != null) {
            item(key = "error") { ErrorText(errorMessage) }
        }

        // The overview can still be null here, for example after a failed load with isLoading
        // false.
        item(key = "summary") {
            HouseholdSummaryCard(
                overview = overview,
                lastLanScan = lastLanScan,
                scanMessage = scanMessage,
                isScanningLan = isScanningLan,
                onScanLan = onScanLan,
            )
        }

        item(key = "wifi-header") {
            WifiSectionHeader(
                message = wifiMessage,
                vaultCount = wifiVault.size,
                nearbyCount = nearbyWifi.size,
                isScanningWifi = isScanningWifi,
                isConnectingWifi = isConnectingWifi,
                onScanWifi = onScanWifi,
                onExportWifi = onExportWifi,
            )
        }
        // While a scan is running with an empty list, neither the hint nor any cards appear, so
        // only the header shows.
        if (nearbyWifi.isEmpty() && !isScanningWifi) {
            item(key = "wifi-empty") {
                Text(
                    "Zmackni \"Aktualizovat sitě a heslo\", aby „zařízení“ našlo okolní Wi-Fi "
                        + "a uložené heslo z téhle osobní „garáže“.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = hiroMutedText,
                )
            }
        } else {
            // Keys join the SSID and BSSID, with a missing BSSID adding nothing (SSID "Home"
            // without a BSSID gives "Home"), and must differ across the list because LazyColumn
            // rejects duplicate keys.
            items(
                count = nearbyWifi.size,
                key = { index ->
                    val network = nearbyWifi[index]
                    "${network.ssid}${network.bssid.orEmpty()}"
                },
            ) { index ->
                val network = nearbyWifi[index]
                // A single isConnectingWifi flag goes to every card. The remembered lambda is
                // rebuilt only when the callback or the network changes.
                WifiNetworkCard(
                    network = network,
                    isConnecting = isConnectingWifi,
                    onConnect = remember(onConnectWifi, network) { { onConnectWifi(network) } },
                )
            }
        }

        item(key = "devices-header") {
            // The count reads 0 when either the overview or its device list is null.
            Text(
                "POTVRZENÁ ZAŘÍZENÍ Z WI-FI · (${overview?.networkDevices?.size ?: 0})",
                modifier = Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.labelSmall,
                color = hiroAccent,
            )
        }
        val networkDevices = overview?.networkDevices ?: emptyList()
        // The hint appears only when loading has finished, so a refresh that returns no devices
        // shows no rows until isLoading clears.
        if (networkDevices.isEmpty() && !isLoading) {
            item(key = "empty") {
                Text(
                    "Zmackni tlačítko na rozcestníku, aby Hiro našel zařízení ve tvojí Wi-Fi.",
                    modifier = Modifier.padding(top = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = hiroMutedText,
                )
            }
        } else {
            // Device ids serve as keys and must be unique within the list.
            items(
                count = networkDevices.size,
                key = { index -> networkDevices[index].id },
            ) { index ->
                NetworkDeviceCard(networkDevices[index])
            }
        }
    }
}
