package cz.pelvimex.ai.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Holds the shared state so closeContentScreen can be handed out as a plain () -> Unit callback.
 */
internal class CloseContentScreenAction(
    private val showContentScreen: MutableState<Boolean>,
    private val selectedTab: MutableIntState,
    private val atHub: MutableState<Boolean>,
    private val homeRefreshKey: MutableIntState,
) : () -> Unit {
    override fun invoke() = closeContentScreen(showContentScreen, selectedTab, atHub, homeRefreshKey)
}
