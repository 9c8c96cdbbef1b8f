/*
 * Connects the household screen to its view model. It builds an API client from the session's
 * origin and token, and gets a HouseholdViewModel through its factory. It reloads data whenever
 * refreshKey changes, then hands the view model's state and actions to HouseholdScreen.
 */
package cz.pelvimex.ai.ui.household

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore

@Composable
fun HouseholdRoute(
    sessionStore: SessionStore,
    onUnauthorized: () -> Unit,
    refreshKey: Int = 0,
    /** Shown as the screen's back button when the caller can close it. */
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current.applicationContext
    // The client is rebuilt only when origin or token changes. The token is passed as a lambda
    // that reads the store when invoked.
    val api = remember(sessionStore.apiOrigin, sessionStore.sessionToken) {
        MobileApi(origin = sessionStore.apiOrigin, tokenProvider = { sessionStore.sessionToken })
    }
    val factory = HouseholdViewModel.factory(api, sessionStore, context, onUnauthorized)
    // The factory is used only when no HouseholdViewModel exists yet for the current owner, so
    // later recompositions get the same instance.
    val viewModel: HouseholdViewModel = viewModel(factory = factory)

    // Loads on first composition and again whenever refreshKey changes, such as when a caller
    // bumps it from 0 to 1.
    LaunchedEffect(refreshKey) {
        viewModel.load()
    }

    HouseholdScreen(
        overview = viewModel.overview,
        nearbyWifi = viewModel.nearbyWifi,
        wifiVault = viewModel.wifiVault,
        lastLanScan = viewModel.lastLanScan,
        isLoading = viewModel.isLoading,
        isScanningLan = viewModel.isScanningLan,
        isScanningWifi = viewModel.isScanningWifi,
        isConnectingWifi = viewModel.isConnectingWifi,
        errorMessage = viewModel.errorMessage,
        scanMessage = viewModel.scanMessage,
        wifiMessage = viewModel.wifiMessage,
        onRefresh = { viewModel.load() },
        onScanLan = { viewModel.scanLanOnServer() },
        onScanWifi = { viewModel.scanNearbyWifi() },
        onExportWifi = { viewModel.exportWifiScanToServer() },
        onConnectWifi = { viewModel.connectToWifi(it) },
        onBack = onBack,
        modifier = modifier,
    )
}
