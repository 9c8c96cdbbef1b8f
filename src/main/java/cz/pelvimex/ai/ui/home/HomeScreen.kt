/*
 * Renders the home area as either a tile hub or a scrollable detail list, and switches between
 * them through a saved local route rather than through the caller's navigation. Every piece of
 * data and every action comes in as a parameter, so the screen holds no state of its own except
 * that route. Hub taps for the server overview and the devices list change the route in place, and
 * all other destinations go out through onNavigate. HomeDetailScroll draws both detail routes from
 * one list, and a device management sheet is layered on top whenever the caller supplies a
 * selected device.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.AdminActivePresence
import cz.pelvimex.ai.data.api.AdminActiveTask
import cz.pelvimex.ai.data.api.DashboardSummary
import cz.pelvimex.ai.data.api.MobileCapabilities
import cz.pelvimex.ai.data.api.MobileDeviceSummary
import cz.pelvimex.ai.data.api.WeatherSummary
import cz.pelvimex.ai.data.parity.ParityHubTile
import cz.pelvimex.ai.location.LocationFix
import cz.pelvimex.ai.ui.components.HiroHubTopBar
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground

@Composable
fun HomeScreen(
    stats: DashboardSummary?,
    weather: WeatherSummary?,
    localLocation: LocationFix?,
    locationAddress: String?,
    devices: List<MobileDeviceSummary>,
    devicesScope: String,
    isLoading: Boolean,
    isSyncingLocation: Boolean,
    loadError: String?,
    locationMessage: String?,
    username: String?,
    capabilities: MobileCapabilities = MobileCapabilities(),
    activeTasks: List<AdminActiveTask> = emptyList(),
    backgroundTasks: List<AdminActiveTask> = activeTasks,
    presenceSummary: List<AdminActivePresence> = emptyList(),
    presenceWindowMinutes: Int = 45,
    onOpenTask: (AdminActiveTask) -> Unit = {},
    onRefresh: () -> Unit,
    onSyncLocation: () -> Unit,
    onNavigate: (HubDestination) -> Unit,
    parityHubTiles: List<ParityHubTile> = emptyList(),
    currentDeviceId: String? = "",
    selectedDevice: MobileDeviceSummary? = null,
    deviceActionBusy: Boolean = false,
    onOpenDevice: (MobileDeviceSummary) -> Unit = {},
    onDismissDevice: () -> Unit = {},
    onConnectDevice: (MobileDeviceSummary) -> Unit = {},
    onToggleDeviceSync: (MobileDeviceSummary, Boolean) -> Unit = { _, _ -> },
    onRemoteLogoutDevice: (MobileDeviceSummary) -> Unit = {},
    onBlockDevice: (MobileDeviceSummary, Boolean) -> Unit = { _, _ -> },
    onRemoveDevice: (MobileDeviceSummary) -> Unit = {},
    onDedupeDevices: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // rememberSaveable keeps the chosen route across recomposition and saved-state restoration, so
    // a rotation does not drop the user back to the hub; every fresh entry starts at Hub.
    var route by rememberSaveable { mutableStateOf(HomeRoute.Hub) }

    when (route) {
        HomeRoute.Hub -> MetroTileHub(
            name = username,
            weather = weather,
            localLocation = localLocation,
            locationAddress = locationAddress,
            summary = stats,
            deviceCount = devices.size,
            isLoading = isLoading,
            errorMessage = loadError,
            onRefresh = onRefresh,
            onNavigate = { dest ->
                when (dest) {
                    // These two destinations are drawn by this composable's own detail branch, so
                    // they flip the local route instead of reaching the caller; forwarding them
                    // would ask the shell to open screens it does not own.
                    HubDestination.ServerOverview -> route = HomeRoute.ServerOverview
                    HubDestination.Devices -> route = HomeRoute.Devices
                    else -> onNavigate(dest)
                }
            },
            tasks = activeTasks,
            backgroundTasks = backgroundTasks,
            adminActivePresence = presenceSummary,
            adminPresenceWindowMinutes = presenceWindowMinutes,
            onAdminTaskClick = { task ->
                // The server overview is this screen's own route, which the shell cannot open, so
                // a task leading there is handled here like the Server tile.
                if (hubDestinationForAdminTask(task) == HubDestination.ServerOverview) {
                    route = HomeRoute.ServerOverview
                } else {
                    // Any task that does not resolve to the server overview, including ones
                    // resolving to Devices, is passed to the caller unchanged.
                    onOpenTask(task)
                }
            },
            capabilities = capabilities,
            parityHubTiles = parityHubTiles,
            modifier = modifier
        )
        // Both detail routes share one Scaffold and one list, and the route alone decides the
        // title and whether only devices are shown; the top bar's back action is the only way
        // shown here to return to the hub.
        HomeRoute.ServerOverview, HomeRoute.Devices -> Scaffold(
            topBar = {
                HiroHubTopBar(
                    title = if (route == HomeRoute.ServerOverview) "Přehled serveru" else "Zařízení",
                    onBackToHub = { route = HomeRoute.Hub }
                )
            },
            containerColor = hiroBackground
        ) { paddingValues ->
            HomeDetailScroll(
                summary = stats,
                weather = weather,
                localLocation = localLocation,
                devices = devices,
                devicesScope = devicesScope,
                isLoading = isLoading,
                isSyncingLocation = isSyncingLocation,
                errorMessage = loadError,
                locationMessage = locationMessage,
                showDevicesOnly = route == HomeRoute.Devices,
                currentDeviceId = currentDeviceId,
                capabilities = capabilities,
                onDeviceClick = onOpenDevice,
                onDedupeDevices = onDedupeDevices,
                onRefresh = onRefresh,
                onSyncLocation = onSyncLocation,
                modifier = Modifier.padding(paddingValues)
            )
        }
    }

    // The sheet is emitted after the route switch, so it appears over whichever route is active,
    // and it stays open until the caller clears selectedDevice, typically in response to
    // onDismissDevice. Each action lambda captures the device that was selected when the sheet was
    // composed.
    selectedDevice?.let { device ->
        DeviceManagementSheet(
            device = device,
            isAdmin = capabilities.isAdmin,
            isCurrentDevice = device.deviceId == currentDeviceId,
            busy = deviceActionBusy,
            onDismiss = onDismissDevice,
            onConnect = { onConnectDevice(device) },
            onToggleSync = { onToggleDeviceSync(device, it) },
            onRemoteLogout = { onRemoteLogoutDevice(device) },
            onBlock = { onBlockDevice(device, it) },
            onRemove = { onRemoveDevice(device) }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeDetailScroll(
    summary: DashboardSummary?,
    weather: WeatherSummary?,
    localLocation: LocationFix?,
    devices: List<MobileDeviceSummary>,
    devicesScope: String,
    isLoading: Boolean,
    isSyncingLocation: Boolean,
    errorMessage: String?,
    locationMessage: String?,
    showDevicesOnly: Boolean,
    currentDeviceId: String?,
    capabilities: MobileCapabilities,
    onDeviceClick: (MobileDeviceSummary) -> Unit,
    onDedupeDevices: () -> Unit,
    onRefresh: () -> Unit,
    onSyncLocation: () -> Unit,
    modifier: Modifier = Modifier
) {
    // isRefreshing is true only when data is already on screen. With isLoading true and summary
    // null, the centred spinner below is used instead; with isLoading true and a summary present,
    // the list stays visible under the pull indicator.
    PullToRefreshBox(
        isRefreshing = isLoading && summary != null,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize()
    ) {
        // The first load, before any summary exists, replaces the whole list with a spinner, so an
        // empty list never flashes during startup.
        if (isLoading && summary == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = hiroAccent)
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                // The error item sits above the content rather than replacing it, so data from the
                // last successful load stays readable while a refresh fails.
                if (errorMessage != null) {
                    item(key = "error") { ErrorItem(errorMessage) }
                }

                // The devices-only route skips the weather, stats, server and location items,
                // leaving only the error, the header and the device rows.
                if (!showDevicesOnly) {
                    item(key = "weather") { WeatherItem(weather) }
                    item(key = "stats") { StatsItem(summary, devices) }
                    item(key = "server") { ServerItem(summary) }
                    item(key = "location") {
                        LocationItem(
                            localLocation = localLocation,
                            isSyncing = isSyncingLocation,
                            message = locationMessage,
                            onSync = onSyncLocation
                        )
                    }
                }

                // The header is present in both routes, so the dedupe action offered by
                // DevicesHeaderItem is reachable from the server overview as well.
                item(key = "devices-header") {
                    DevicesHeaderItem(
                        devicesScope = devicesScope,
                        devices = devices,
                        capabilities = capabilities,
                        onDedupeDevices = onDedupeDevices
                    )
                }

                // The empty placeholder waits until loading ends. While devices are still loading,
                // the else branch runs itemsIndexed over an empty list, which draws no rows, so
                // the user sees the header alone instead of a premature "no devices" message.
                if (devices.isEmpty() && !isLoading) {
                    item(key = "devices-empty") { EmptyDevicesItem() }
                } else {
                    // Appending the index keeps keys unique even when the list holds the same
                    // deviceId twice, since LazyColumn rejects duplicate keys. For example, device
                    // "a" at positions 0 and 2 becomes "a:0" and "a:2". The downside is that a
                    // row's key changes whenever its position shifts.
                    itemsIndexed(
                        items = devices,
                        key = { index, device -> "${device.deviceId}:$index" }
                    ) { _, device ->
                        DeviceRow(
                            device = device,
                            currentDeviceId = currentDeviceId,
                            onDeviceClick = onDeviceClick
                        )
                    }
                }
            }
        }
    }
}
