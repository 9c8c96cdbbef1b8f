/*
 * Renders a household network screen in Jetpack Compose, entirely from state and callbacks passed
 * in by the caller; none of these composables remember state of their own. HouseholdScreen wraps a
 * Scaffold in pull-to-refresh and builds one LazyColumn: a summary card with the LAN scan button,
 * an optional error card, the Wi‑Fi header, nearby Wi‑Fi cards or a placeholder, then the device
 * list or its placeholder. Each child composable gets only the slice of state it draws and reports
 * taps back through the lambdas it was given. The busy flags isScanningLan, isScanningWifi and
 * isConnectingWifi disable the matching buttons and swap their labels for spinners, so the caller
 * must clear them when an operation ends or those buttons stay disabled.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.HouseholdOverview
import cz.pelvimex.ai.data.api.HouseholdScanResult
import cz.pelvimex.ai.data.api.NearbyWifiNetwork
import cz.pelvimex.ai.data.api.NetworkDevice
import cz.pelvimex.ai.data.api.WifiVaultEntry
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess
import cz.pelvimex.ai.ui.theme.hiroSurface
import cz.pelvimex.ai.ui.theme.hiroWarning

/**
 * Stateless entry point: the caller owns every value and flag and must recompose with new ones
 * after each callback. The opt-in covers the experimental Material 3 APIs used here, TopAppBar and
 * PullToRefreshBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HouseholdScreen(
    overview: HouseholdOverview?,
    nearbyWifi: List<NearbyWifiNetwork>,
    wifiVault: List<WifiVaultEntry>,
    lastLanScan: HouseholdScanResult?,
    isLoading: Boolean,
    isScanningLan: Boolean,
    isScanningWifi: Boolean,
    isConnectingWifi: Boolean,
    errorMessage: String?,
    scanMessage: String?,
    wifiMessage: String?,
    onRefresh: () -> Unit,
    onScanLan: () -> Unit,
    onScanWifi: () -> Unit,
    onExportWifi: () -> Unit,
    onConnectWifi: (NearbyWifiNetwork) -> Unit,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The pull indicator runs only while reloading an overview that already exists. The first
    // load, with no overview yet, shows the in-list spinner in the device section instead, so only
    // one progress indicator shows for that state.
    PullToRefreshBox(
        isRefreshing = isLoading && overview != null,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        // The Scaffold's inner padding is applied to the LazyColumn below so the list starts under
        // the top bar rather than behind it.
        Scaffold(
            containerColor = hiroBackground,
            topBar = {
                TopAppBar(
                    title = { Text("Domácnost") },
                    navigationIcon = {
                        if (onBack != null) {
                            // The back button appears only when onBack is supplied; the null
                            // default leaves the navigation slot empty.
                            TextButton(onClick = onBack) {
                                Text("Zpět")
                            }
                        }
                    },
                    actions = {
                        TextButton(onClick = onRefresh) {
                            // The toolbar button calls the same onRefresh as the pull gesture, so
                            // both paths trigger the same reload.
                            Text("Obnovit", color = hiroAccent)
                        }
                    },
                )
            },
        ) { padding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The summary card is always the first item, even before the overview arrives,
                // when it shows its own loading text.
                item {
                    HouseholdSummaryCard(
                        overview = overview,
                        lastLanScan = lastLanScan,
                        scanMessage = scanMessage,
                        isScanningLan = isScanningLan,
                        onScanLan = onScanLan,
                    )
                }

                // The error card is added alongside the other sections rather than replacing them,
                // so stale data stays visible under an error.
                if (errorMessage != null) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = hiroSurface),
                        ) {
                            Text(
                                text = errorMessage,
                                modifier = Modifier.padding(16.dp),
                                color = hiroError,
                            )
                        }
                    }
                }

                item {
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

                // This placeholder and the one below are mutually exclusive and both need an empty
                // list. When networks are already listed, neither shows, and a rescan keeps the
                // old cards while only the header button shows progress.
                if (isScanningWifi && nearbyWifi.isEmpty()) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = hiroSurface),
                        ) {
                            Row(
                                modifier = Modifier.padding(16.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(18.dp),
                                    color = hiroAccent,
                                    strokeWidth = 2.dp,
                                )
                                Text("Skenuji okolní Wi‑Fi sítě…", color = hiroOnSurfaceMuted)
                            }
                        }
                    }
                }

                // Shown when no scan is running and the list is empty, either before the first
                // scan or after a scan that found nothing.
                if (!isScanningWifi && nearbyWifi.isEmpty()) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = hiroSurface),
                        ) {
                            Text(
                                text = "Klepněte na „Skenovat Wi‑Fi“ pro výpis sítí v okolí. Tisky vidíte vždy; připojení povolit v sekci Wi‑Fi přístup.",
                                modifier = Modifier.padding(16.dp),
                                color = hiroOnSurfaceMuted,
                            )
                        }
                    }
                }

                // The key is the SSID concatenated with the dBm value, e.g. "Home" and -60 give
                // "Home-60". Keys must be unique within the LazyColumn, so two entries with the
                // same SSID and reading would clash. A changed signal reading yields a new key, so
                // Compose treats that card as a new item.
                items(nearbyWifi, key = { it.ssid + it.signalDbm }) { network ->
                    WifiNetworkCard(
                        network = network,
                        isConnecting = isConnectingWifi,
                        onConnect = { onConnectWifi(network) },
                    )
                }

                item {
                    Text("Zařízení", color = hiroAccent, style = MaterialTheme.typography.titleSmall)
                }

                // Three cases in order: loading with no overview shows a spinner; otherwise a
                // missing overview or an empty device list shows the empty card, which also covers
                // a finished load that returned no overview; only a non-empty list renders device
                // cards.
                if (isLoading && overview == null) {
                    item {
                        CircularProgressIndicator(color = hiroAccent)
                    }
                } else if (overview == null || overview.networkDevices.isEmpty()) {
                    item {
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            colors = CardDefaults.cardColors(containerColor = hiroSurface),
                        ) {
                            Text(
                                text = "Žádná zařízení. Spusťte sken sítě.",
                                modifier = Modifier.padding(16.dp),
                                color = hiroOnSurfaceMuted,
                            )
                        }
                    }
                } else {
                    // Device ids serve as list keys and must be unique across overview.networkDevices.
                    items(overview.networkDevices, key = { it.id }) { device ->
                        NetworkDeviceCard(device = device)
                    }
                }
            }
        }
    }
}

/**
 * Shows overview counts, optional suspicious and weather lines, the LAN scan button and the
 * outcome of the last scan. It draws its loading text purely from a null overview, independent of
 * isLoading.
 */
@Composable
internal fun HouseholdSummaryCard(
    overview: HouseholdOverview?,
    lastLanScan: HouseholdScanResult?,
    scanMessage: String?,
    isScanningLan: Boolean,
    onScanLan: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Síť a přehled", color = hiroAccent, style = MaterialTheme.typography.titleSmall)
            if (overview == null) {
                Text("Načítám…", color = hiroOnSurfaceMuted)
            } else {
                Text(
                    "${overview.deviceCount} zařízení · ${overview.knownCount} známých · ${overview.unknownCount} neznámých",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The suspicious count line is omitted at zero, so it only appears when there is
                // something to flag.
                if (overview.suspiciousCount > 0) {
                    Text(
                        "${overview.suspiciousCount} podezřelých",
                        color = hiroWarning,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Weather depends on the place: without a place the line is skipped even if a
                // temperature exists. With a place but no temperature it shows a dash. toInt()
                // drops the fraction, e.g. 21.7 becomes "21 °C".
                if (overview.weatherPlace != null) {
                    val temp = overview.weatherTempC?.toInt()?.let { "$it °C" } ?: "—"
                    Text(
                        "Počasí: ${overview.weatherPlace} · $temp",
                        color = hiroOnSurfaceMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
            // Disabled while a LAN scan runs so repeated taps cannot start overlapping scans; it
            // re-enables only when the caller clears isScanningLan.
            Button(
                onClick = onScanLan,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isScanningLan,
                colors = ButtonDefaults.buttonColors(
                    containerColor = hiroAccent.copy(alpha = 0.15f),
                    contentColor = hiroAccent,
                ),
            ) {
                // The Button content is a Row, so the spinner and the label sit side by side; the
                // start padding on the label separates them.
                if (isScanningLan) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        color = hiroAccent,
                        strokeWidth = 2.dp,
                    )
                    Text("Skenuji…", modifier = Modifier.padding(start = 8.dp))
                } else {
                    Text("Skenovat síť (LAN)")
                }
            }
            // The scan message is shown whenever present, whatever the outcome of the scan it
            // describes.
            scanMessage?.let { msg ->
                Text(msg, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
            }
            // Only a successful result produces the "last scan" line; a result with ok false shows
            // nothing here, leaving any explanation to scanMessage.
            lastLanScan?.takeIf { it.ok }?.let { result ->
                Text(
                    "Poslední sken: ${result.totalFound} nálezů",
                    color = hiroSuccess,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Header for the Wi‑Fi section. It receives counts rather than lists, so it redraws only from
 * numbers and flags, and it holds the scan and import buttons.
 */
@Composable
internal fun WifiSectionHeader(
    message: String?,
    vaultCount: Int,
    nearbyCount: Int,
    isScanningWifi: Boolean,
    isConnectingWifi: Boolean,
    onScanWifi: () -> Unit,
    onExportWifi: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Icon(Icons.Default.Wifi, contentDescription = null, tint = hiroAccent)
                Text("Wi‑Fi v okolí", color = hiroAccent, style = MaterialTheme.typography.titleSmall)
            }
            // Each count label is hidden at zero, so an empty vault or an empty scan shows no
            // badge.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (nearbyCount > 0) {
                    Text("$nearbyCount sítí", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
                }
                if (vaultCount > 0) {
                    Text("Vault: $vaultCount", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons use weight(1f), so they split the row width equally regardless of label
            // length.
            Button(
                modifier = Modifier.weight(1f),
                onClick = onScanWifi,
                enabled = !isScanningWifi,
                colors = ButtonDefaults.buttonColors(
                    containerColor = hiroOnSurfaceMuted.copy(alpha = 0.12f),
                    contentColor = hiroAccent,
                ),
            ) {
                if (isScanningWifi) {
                    CircularProgressIndicator(
                        modifier = Modifier.padding(end = 8.dp),
                        color = hiroAccent,
                        strokeWidth = 2.dp,
                    )
                }
                Text(if (isScanningWifi) "Sken…" else "Skenovat Wi‑Fi")
            }
            // Disabled while either a scan or a connection is in progress, so it cannot run
            // alongside those operations.
            Button(
                modifier = Modifier.weight(1f),
                onClick = onExportWifi,
                enabled = !isConnectingWifi && !isScanningWifi,
                colors = ButtonDefaults.buttonColors(
                    containerColor = hiroAccent.copy(alpha = 0.12f),
                    contentColor = hiroAccent,
                ),
            ) {
                Text("Importovat znamé sítě")
            }
        }

        // The Wi‑Fi message goes below the buttons and is independent of the scan and connect
        // flags.
        if (message != null) {
            Text(message, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Draws a four-bar signal meter from one RSSI value; it takes no state besides that number and an
 * optional modifier.
 */
@Composable
private fun WifiSignalBars(signalDbm: Int, modifier: Modifier = Modifier) {
    // Map the RSSI in dBm to 0–4 lit bars
    val strength = when {
        // Thresholds are checked from strongest down, and the first match wins. For example, -65
        // dBm fails -60 but meets -70, giving 2 bars. Anything below -80, e.g. -85, gives 0 bars,
        // so all four bars stay dim.
        signalDbm >= -50 -> 4
        signalDbm >= -60 -> 3
        signalDbm >= -70 -> 2
        signalDbm >= -80 -> 1
        else -> 0
    }
    Row(
        modifier = modifier.height(18.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Bar heights grow by 4 dp from 6 dp: 6, 10, 14 and 18 dp, so the tallest matches the
        // row's 18 dp height. Bars with index below strength are lit, so they light from the
        // shortest up; strength 2 lights indices 0 and 1.
        repeat(4) { index ->
            val active = index < strength
            val barHeight = (6 + index * 4).dp
            Box(
                modifier = Modifier
                    .width(5.dp)
                    .height(barHeight)
                    .padding(top = 0.dp),
                contentAlignment = Alignment.BottomCenter,
            ) {
                Canvas(
                    modifier = Modifier
                        .width(5.dp)
                        .height(barHeight),
                ) {
                    // With no size given, drawRoundRect fills the whole canvas, so each bar's
                    // height comes from the Canvas modifier above. The two colours are fixed
                    // values, not taken from the theme.
                    drawRoundRect(
                        color = if (active) Color(0xFF1AA6B7) else Color(0xFF3A5562),
                        cornerRadius = CornerRadius(2f, 2f),
                    )
                }
            }
        }
    }
}

/**
 * Card for one scanned network. isConnecting is the single screen-wide flag, so while any
 * connection runs, every accessible card disables its button and shows the connecting label, not
 * just the one tapped.
 */
@Composable
internal fun WifiNetworkCard(
    network: NearbyWifiNetwork,
    isConnecting: Boolean,
    onConnect: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives the SSID the width left after the signal bars, so long names
                // wrap to two lines and then ellipsize instead of pushing the bars off the card.
                Text(
                    network.ssid,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.weight(1f),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                WifiSignalBars(signalDbm = network.signalDbm)
            }
            // Shows the security value's name as it stands, followed by the raw dBm reading that
            // also drives the bars.
            Text(
                "${network.security.name} · ${network.signalDbm} dBm",
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.bodySmall,
            )
            // accessible sets only this text's colour here; the note text itself comes from the
            // data.
            Text(
                network.accessNote,
                color = if (network.accessible) hiroSuccess else hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            // The connect button exists only for networks marked accessible; for other networks
            // the access note is the only guidance.
            if (network.accessible) {
                Button(
                    modifier = Modifier.fillMaxWidth(),
                    onClick = onConnect,
                    enabled = !isConnecting,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = hiroSuccess.copy(alpha = 0.15f),
                        contentColor = hiroSuccess,
                    ),
                ) {
                    if (isConnecting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(18.dp),
                            color = hiroSuccess,
                            strokeWidth = 2.dp,
                        )
                        Text("Připojuji…", modifier = Modifier.padding(start = 8.dp))
                    } else {
                        Text("Připojit na cestování")
                    }
                }
            }
        }
    }
}

/**
 * Card for one LAN device. Each optional field is drawn only when present, and the status chips
 * sit in one row.
 */
@Composable
internal fun NetworkDeviceCard(device: NetworkDevice) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                device.name,
                style = MaterialTheme.typography.titleSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The IP is shown whenever it is non-null, while MAC, device type and alert below also
            // skip blank strings via isNullOrBlank.
            if (device.ip != null) {
                Text(device.ip, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.bodySmall)
            }
            if (!device.mac.isNullOrBlank()) {
                Text("MAC: ${device.mac}", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                if (!device.deviceType.isNullOrBlank()) {
                    DeviceChip(label = device.deviceType, color = hiroAccent)
                }
                // A null or blank knownState falls back to "unknown". The colour match is
                // case-insensitive, e.g. "Approved" is green while its label keeps the original
                // casing. Any state not listed, including "unknown", gets the muted colour.
                val state = device.knownState.orEmpty().ifBlank { "unknown" }
                DeviceChip(
                    label = state,
                    color = when (state.lowercase()) {
                        "known", "approved", "allowed" -> hiroSuccess
                        "blocked", "quarantine" -> hiroError
                        else -> hiroOnSurfaceMuted
                    },
                )
                // The suspicious chip depends only on isSuspicious, so a device can show both a
                // "known" chip and a suspicious chip.
                if (device.isSuspicious) {
                    DeviceChip(label = "Podezřelé", color = hiroWarning)
                }
            }
            if (!device.suspiciousAlert.isNullOrBlank()) {
                Text(device.suspiciousAlert, color = hiroWarning, style = MaterialTheme.typography.labelSmall)
            }
            // At most the first 8 ports are listed; for 10 open ports the last two are dropped
            // without any "more" marker.
            if (device.openPorts.isNotEmpty()) {
                Text(
                    "Porty: ${device.openPorts.take(8).joinToString(", ")}",
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * Coloured label chip for status display. Its click does nothing and its border is removed, so it
 * reads as a tinted tag rather than a button.
 */
@Composable
private fun DeviceChip(label: String, color: Color) {
    AssistChip(
        onClick = {},
        label = { Text(label, style = MaterialTheme.typography.labelSmall) },
        colors = AssistChipDefaults.assistChipColors(
            containerColor = color.copy(alpha = 0.12f),
            labelColor = color,
        ),
        border = null,
    )
}
