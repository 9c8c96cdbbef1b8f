/*
 * Describes where a deep link should land: the tab to select, optional identifiers, and flags
 * naming a screen within that tab.
 */
package cz.pelvimex.ai.navigation

import cz.pelvimex.ai.ui.MainTab

data class DeepLinkTarget(
    val tab: MainTab,
    val threadId: String? = null,
    val cameraId: String? = null,
    val organizerDay: String? = null,
    val openHousehold: Boolean = false,
    val openOrganizer: Boolean = false,
    val openNotifications: Boolean = false,
    val openMessenger: Boolean = false,
    val openWellness: Boolean = false,
    val openLearning: Boolean = false,
    val openFiles: Boolean = false,
    val openTrading: Boolean = false,
    val openFleet: Boolean = false,
    val openContent: Boolean = false,
    val openSync: Boolean = false,
)
