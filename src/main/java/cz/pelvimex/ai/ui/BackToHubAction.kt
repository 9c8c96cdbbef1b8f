package cz.pelvimex.ai.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Wraps backToHub as a () -> Unit so it can be passed as a callback.
 */
internal class BackToHubAction(
    private val atHub: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val showPlatformScreen: MutableState<Boolean>,
    private val homeRefreshKey: MutableIntState,
) : () -> Unit {
    override fun invoke() = backToHub(atHub, selectedTab, showPlatformScreen, homeRefreshKey)
}
