/*
 * Connects the home screen to its view model and maps home hub destinations to main navigation
 * tabs. HomeNavHost builds a MobileApi from the session store and gets a HomeViewModel through its
 * factory. Keyed effects then start refresh, location sync and device toasts. It passes the view
 * model's state and callbacks down to HomeScreen. hubDestinationToMainTab separately turns a
 * HubDestination into a MainTab, and sends screens without their own tab to Settings.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceSession
import cz.pelvimex.ai.ui.MainTab

@Composable
fun HomeNavHost(
    sessionStore: SessionStore,
    onUnauthorized: () -> Unit,
    onHubNavigate: (HubDestination) -> Unit,
    refreshKey: Int = 0,
    locationSyncKey: Int = 0,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current.applicationContext
    // The client is rebuilt only when the origin or the token changes. The tokenProvider lambda
    // reads the token each time it is called, not once when the client is built.
    val api = remember(sessionStore.apiOrigin, sessionStore.sessionToken) {
        MobileApi(origin = sessionStore.apiOrigin, tokenProvider = { sessionStore.sessionToken })
    }
    val factory = HomeViewModel.factory(api, sessionStore, context, onUnauthorized)
    val viewModel = viewModel<HomeViewModel>(factory = factory)

    // This runs on first composition and again whenever refreshKey changes, so a parent can force
    // a reload by bumping the key.
    LaunchedEffect(refreshKey) { viewModel.refresh() }
    // The > 0 guard skips the default 0 on first composition. Only a key the parent has raised
    // above zero starts a location sync.
    LaunchedEffect(locationSyncKey) { if (locationSyncKey > 0) viewModel.syncLocation() }
    // This re-runs whenever the message changes. A null result from consumeDeviceActionMessage
    // shows no toast.
    LaunchedEffect(viewModel.deviceActionMessage) {
        viewModel.consumeDeviceActionMessage()?.let { DeviceSession.showToast(it) }
    }

    // The dashboard is null until the first load. Its fields then fall back to null stats, an
    // empty device list and the "account" scope.
    val dashboard = viewModel.dashboard
    // In onOpenTask, a task of kind "sync" opens sync through DeviceSession. Any other task is
    // mapped by hubDestinationForAdminTask, and a null mapping does nothing.
    HomeScreen(
        stats = dashboard?.summary,
        weather = dashboard?.weather,
        localLocation = viewModel.localLocation,
        locationAddress = viewModel.locationAddress,
        devices = dashboard?.devices ?: emptyList(),
        devicesScope = dashboard?.devicesScope ?: "account",
        isLoading = viewModel.isLoading,
        isSyncingLocation = viewModel.isSyncingLocation,
        loadError = viewModel.errorMessage,
        locationMessage = viewModel.locationMessage,
        username = sessionStore.username,
        capabilities = sessionStore.capabilities,
        activeTasks = viewModel.adminActiveTasks,
        backgroundTasks = viewModel.backgroundTasks,
        presenceSummary = viewModel.adminActivePresence,
        presenceWindowMinutes = viewModel.adminPresenceWindowMinutes,
        onOpenTask = { task ->
            if (task.kind == "sync") DeviceSession.requestOpenSync() else hubDestinationForAdminTask(task)?.let(onHubNavigate)
        },
        onRefresh = { viewModel.refresh() },
        onSyncLocation = { viewModel.syncLocation() },
        onNavigate = onHubNavigate,
        parityHubTiles = viewModel.parityHubTiles,
        currentDeviceId = viewModel.currentDeviceId,
        selectedDevice = viewModel.selectedDevice,
        deviceActionBusy = viewModel.deviceActionBusy,
        onOpenDevice = viewModel::openDeviceManagement,
        onDismissDevice = viewModel::dismissDeviceManagement,
        onConnectDevice = viewModel::connectToDevice,
        onToggleDeviceSync = viewModel::toggleDeviceSync,
        onRemoteLogoutDevice = viewModel::remoteLogoutDevice,
        onBlockDevice = viewModel::blockDevice,
        onRemoveDevice = viewModel::removeDevice,
        onDedupeDevices = viewModel::dedupeDevices,
        modifier = modifier,
    )
}

/** Převede cíl z Domů na záložku hlavní navigace; null = cíl bez vlastní záložky. */
fun hubDestinationToMainTab(dest: HubDestination): MainTab? = when (dest) {
    HubDestination.Chat -> MainTab.Chat
    HubDestination.Cameras -> MainTab.Cameras
    HubDestination.Trading -> MainTab.Trading
    HubDestination.Studio -> MainTab.Studio
    HubDestination.Settings -> MainTab.Settings
    // Obrazovky, které v bottom baru nejsou přímo, vedou do Nastavení
    HubDestination.Organizer,
    HubDestination.Household,
    HubDestination.Notifications,
    HubDestination.Messenger,
    HubDestination.Learning,
    HubDestination.Wellness,
    HubDestination.Files,
    HubDestination.Fleet,
    HubDestination.Content,
    HubDestination.Platform,
    HubDestination.Poznamky -> MainTab.Settings
    // These two destinations return null, so they have no main tab of their own.
    HubDestination.Devices,
    HubDestination.ServerOverview -> null
}
