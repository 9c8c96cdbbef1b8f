package cz.pelvimex.ai.data.device

import cz.pelvimex.ai.ui.MainTab

/**
 * Sealed, so a `when` over it must handle every case.
 */
sealed class DeviceNavigation {
    data class ShowMessage(val message: String) : DeviceNavigation()
    /**
     * Only the tab is required. The other fields default to null or false.
     */
    data class OpenTab(
        val tab: MainTab,
        val threadId: String? = null,
        val cameraId: String? = null,
        val organizerDay: String? = null,
        val openHousehold: Boolean = false,
    ) : DeviceNavigation()
    /** Zapnutí synchronizace. */
    object EnableSync : DeviceNavigation()
    /** Vypnutí synchronizace. */
    object DisableSync : DeviceNavigation()
    /** Synchronizace polohy. */
    object SyncLocation : DeviceNavigation()
    /** Odhlášení. */
    object Logout : DeviceNavigation()
}
