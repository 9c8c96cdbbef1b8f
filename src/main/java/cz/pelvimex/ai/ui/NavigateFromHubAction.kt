package cz.pelvimex.ai.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.ui.home.HubDestination

/**
 * Binds the shell's navigation state holders once, so callers pass only a HubDestination; every
 * call forwards the same holders to navigateFromHub.
 */
internal class NavigateFromHubAction(
    private val showContentScreen: MutableState<Boolean>,
    private val atHub: MutableState<Boolean>,
    private val showPlatformScreen: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val openOrganizer: MutableState<Boolean>,
    private val openHousehold: MutableState<Boolean>,
    private val openNotifications: MutableState<Boolean>,
    private val openMessenger: MutableState<Boolean>,
    private val openWellness: MutableState<Boolean>,
    private val openLearning: MutableState<Boolean>,
    private val openFiles: MutableState<Boolean>,
    private val openPoznamky: MutableState<Boolean>,
    private val openFleet: MutableState<Boolean>,
    private val camerasRefreshKey: MutableIntState,
    private val homeRefreshKey: MutableIntState,
) : (HubDestination) -> Unit {
    /**
     * Arguments are named because most share one type; positional order would silently swap flags.
     */
    override fun invoke(destination: HubDestination) = navigateFromHub(
        showContentScreen = showContentScreen,
        atHub = atHub,
        showPlatformScreen = showPlatformScreen,
        selectedTab = selectedTab,
        openOrganizer = openOrganizer,
        openHousehold = openHousehold,
        openNotifications = openNotifications,
        openMessenger = openMessenger,
        openWellness = openWellness,
        openLearning = openLearning,
        openFiles = openFiles,
        openPoznamky = openPoznamky,
        openFleet = openFleet,
        camerasRefreshKey = camerasRefreshKey,
        homeRefreshKey = homeRefreshKey,
        destination = destination,
    )
}
