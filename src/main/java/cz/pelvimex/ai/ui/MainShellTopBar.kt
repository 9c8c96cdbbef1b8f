package cz.pelvimex.ai.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import cz.pelvimex.ai.ui.components.HiroHubTopBar

@Composable
internal fun MainShellTopBar(
    hubTitle: String,
    atHub: MutableState<Boolean>,
    selectedTab: MutableIntState,
    showPlatformScreen: MutableState<Boolean>,
    showContentScreen: MutableState<Boolean>,
    camerasFullscreen: State<Boolean>,
    homeRefreshKey: MutableIntState,
) {
    // No top bar on content screens, on the hub, on Home or on fullscreen cameras
    if (showContentScreen.value) return
    if (atHub.value) return
    // Tabs are matched by ordinal against selectedTab, so reordering MainTab changes which tab
    // hides the bar.
    if (selectedTab.intValue == MainTab.Home.ordinal) return
    // Cameras keep the bar except in fullscreen mode.
    if (selectedTab.intValue == MainTab.Cameras.ordinal && camerasFullscreen.value) return

    HiroHubTopBar(
        title = hubTitle,
        onBack = { backToHub(atHub, selectedTab, showPlatformScreen, homeRefreshKey) },
    )
}
