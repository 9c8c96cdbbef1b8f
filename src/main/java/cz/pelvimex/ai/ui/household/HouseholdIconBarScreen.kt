/*
 * Renders the household screen as a scaffold with a top bar for back and refresh and a body that
 * is a single lazy list. The screen holds no state of its own: it only reads the lists, flags and
 * messages it is given, and forwards every tap through the callbacks. The list runs in a fixed
 * order: an optional error, the summary card, the Wi-Fi header, one card per nearby network, and
 * then a titled list of LAN network devices taken from the overview. A spinner sits above the list
 * while loading or refreshing.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.HouseholdOverview
import cz.pelvimex.ai.data.api.HouseholdScanResult
import cz.pelvimex.ai.data.api.NearbyWifiNetwork
import cz.pelvimex.ai.data.api.WifiVaultEntry
import cz.pelvimex.ai.ui.theme.hiroAccent

/**
 * Přehled domácnosti: souhrn skenu LAN, uložené a okolní Wi-Fi sítě a síťové prvky LAN.
 */
@Composable
fun HouseholdScreen(
    overview: HouseholdOverview?,
    wifiVault: List<WifiVaultEntry>,
    nearbyWifi: List<NearbyWifiNetwork>,
    lastLanScan: HouseholdScanResult?,
    isScanningLan: Boolean,
    isScanningWifi: Boolean,
    isLoading: Boolean,
    isRefreshing: Boolean,
    scanMessage: String?,
    wifiMessage: String?,
    error: String?,
    onScanLan: () -> Unit,
    onScanWifi: () -> Unit,
    onExportWifi: () -> Unit,
    onBack: (() -> Unit)?,
    onConnectWifi: (NearbyWifiNetwork) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The scaffold's inner padding goes to the column so the content starts below the top bar.
    Scaffold(
        modifier = modifier,
        topBar = { HouseholdTopBar(onBack, onRefresh) }
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Either flag shows the spinner. It sits outside the LazyColumn, so it stays fixed
            // above the list and pushes the list down instead of scrolling with it.
            if (isLoading || isRefreshing) {
                CircularProgressIndicator(modifier = Modifier.padding(16.dp).size(32.dp))
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The error row appears only when there is an error. The sections below it still
                // render from whatever data was passed, so an error does not blank the screen.
                if (error != null) {
                    item {
                        ErrorText(error)
                    }
                }

                // --- Souhrn Card ---
                item {
                    // This item is always present. A null overview or scan result is passed
                    // through as is, so the card also shows before the first load.
                    SummaryCardItem(overview, lastLanScan, scanMessage, isScanningLan, onScanLan)
                }

                // --- Wi-Fi sekce ---
                item {
                    // This screen runs no connection of its own, so export waits only for a scan.
                    WifiSectionHeader(
                        message = wifiMessage,
                        vaultCount = wifiVault.size,
                        nearbyCount = nearbyWifi.size,
                        isScanningWifi = isScanningWifi,
                        isConnectingWifi = false,
                        onScanWifi = onScanWifi,
                        onExportWifi = onExportWifi
                    )
                }

                // SSIDs must be unique within nearbyWifi, because LazyColumn rejects duplicate
                // keys.
                // The vault match is already in the network's access note (the view model merges it).
                items(nearbyWifi, key = { it.ssid }) { network ->
                    WifiNetworkCard(
                        network = network,
                        isConnecting = false,
                        onConnect = { onConnectWifi(network) }
                    )
                }

                // The count falls back to 0 when the overview or its device list is null. For
                // example, before the first load the header reads "(0)", which matches the empty
                // list below it.
                item {
                    Text(
                        "Síťové prvky LAN (${overview?.networkDevices?.size ?: 0})",
                        style = MaterialTheme.typography.titleSmall,
                        color = hiroAccent,
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }

                // orEmpty turns a null overview into zero device rows. Device ids serve as keys,
                // so, like the SSIDs above, they must be unique.
                items(
                    items = overview?.networkDevices.orEmpty(),
                    key = { it.id }
                ) { device ->
                    NetworkDeviceCard(device)
                }
            }
        }
    }
}
