/*
 * Holds one-shot navigation and UI requests as process-wide StateFlows that one part of the app
 * raises and the UI collects. Each request method writes a private MutableStateFlow, and the
 * screen-opening ones also set the requested tab, so the tab switch and the screen-specific flag
 * or id travel as separate values. A collector calls the matching consume method, which reads the
 * pending value and resets it to null, false or 0 so it acts only once. A value stays pending
 * until consumed, so a screen that starts collecting later still sees it. StateFlow ignores a
 * write equal to its current value, so a request raised twice before being consumed counts as one.
 */
package cz.pelvimex.ai.data.device

import cz.pelvimex.ai.ui.MainTab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Krátkodobý stav relace (které vlákno / kamera / karta se má otevřít). */
object DeviceSession {

    /**
     * Written only by requestTab with a non-blank id and cleared by consumeThreadId, so a blank id
     * leaves an earlier unconsumed id in place.
     */
    private val _openThreadId = MutableStateFlow<String?>(null)
    val openThreadId: StateFlow<String?> = _openThreadId.asStateFlow()

    private val _openCameraId = MutableStateFlow<String?>(null)
    val openCameraId: StateFlow<String?> = _openCameraId.asStateFlow()

    /**
     * Shared by requestTab and requestOpenOrganizer: whichever writes last wins, and
     * consumeOrganizerDay clears it for both.
     */
    private val _organizerDayKey = MutableStateFlow<String?>(null)
    val organizerDayKey: StateFlow<String?> = _organizerDayKey.asStateFlow()

    /**
     * Holds only the latest message: a second showToast before consumeToast replaces the first,
     * and repeating the same pending text emits nothing new.
     */
    private val _toastMessage = MutableStateFlow<String?>(null)
    val toastMessage: StateFlow<String?> = _toastMessage.asStateFlow()

    /**
     * Null means no pending tab switch.
     */
    private val _requestedTab = MutableStateFlow<MainTab?>(null)
    val requestedTab: StateFlow<MainTab?> = _requestedTab.asStateFlow()

    /**
     * A counter rather than a flag, so every call changes the value and collectors are notified;
     * two calls before consumption take it from 0 to 2.
     */
    private val _locationSyncRequest = MutableStateFlow(0)
    val locationSyncRequest: StateFlow<Int> = _locationSyncRequest.asStateFlow()

    /**
     * Raised only by requestTab with openHousehold = true.
     */
    private val _householdRequest = MutableStateFlow(false)
    val householdRequest: StateFlow<Boolean> = _householdRequest.asStateFlow()

    private val _openFilesRequest = MutableStateFlow(false)
    val openFilesRequest: StateFlow<Boolean> = _openFilesRequest.asStateFlow()

    /**
     * Carries the folder path to open; null means nothing is pending.
     */
    private val _visualBuilderRequest = MutableStateFlow<String?>(null)
    val visualBuilderRequest: StateFlow<String?> = _visualBuilderRequest.asStateFlow()

    private val _openTradingRequest = MutableStateFlow(false)
    val openTradingRequest: StateFlow<Boolean> = _openTradingRequest.asStateFlow()

    private val _openFleetRequest = MutableStateFlow(false)
    val openFleetRequest: StateFlow<Boolean> = _openFleetRequest.asStateFlow()

    private val _logoutRequest = MutableStateFlow(false)
    val logoutRequest: StateFlow<Boolean> = _logoutRequest.asStateFlow()

    private val _openSyncRequest = MutableStateFlow(false)
    val openSyncRequest: StateFlow<Boolean> = _openSyncRequest.asStateFlow()

    private val _openContentRequest = MutableStateFlow(false)
    val openContentRequest: StateFlow<Boolean> = _openContentRequest.asStateFlow()

    private val _openNotificationsRequest = MutableStateFlow(false)
    val openNotificationsRequest: StateFlow<Boolean> = _openNotificationsRequest.asStateFlow()

    private val _openWellnessRequest = MutableStateFlow(false)
    val openWellnessRequest: StateFlow<Boolean> = _openWellnessRequest.asStateFlow()

    private val _openLearningRequest = MutableStateFlow(false)
    val openLearningRequest: StateFlow<Boolean> = _openLearningRequest.asStateFlow()

    private val _openMessengerRequest = MutableStateFlow(false)
    val openMessengerRequest: StateFlow<Boolean> = _openMessengerRequest.asStateFlow()

    private val _openOrganizerRequest = MutableStateFlow(false)
    val openOrganizerRequest: StateFlow<Boolean> = _openOrganizerRequest.asStateFlow()

    /**
     * Plain state, not a one-shot request: it keeps its value until set again and has no consume
     * method.
     */
    private val _camerasWallFullscreen = MutableStateFlow(false)
    val camerasWallFullscreen: StateFlow<Boolean> = _camerasWallFullscreen.asStateFlow()

    fun requestTab(
        tab: MainTab,
        threadId: String? = null,
        cameraId: String? = null,
        organizerDay: String? = null,
        openHousehold: Boolean = false,
    ) {
        // The tab is replaced even if an earlier request was not yet consumed.
        _requestedTab.value = tab
        // Null or blank values are skipped rather than cleared, so requestTab(tab, threadId = "")
        // keeps a pending thread id.
        threadId?.takeIf { it.isNotBlank() }?.let { _openThreadId.value = it }
        cameraId?.takeIf { it.isNotBlank() }?.let { _openCameraId.value = it }
        organizerDay?.takeIf { it.isNotBlank() }?.let { _organizerDayKey.value = it }
        // Passing false never clears a household request that is already pending.
        if (openHousehold) _householdRequest.value = true
    }

    /**
     * Returns true at most once per raised request; the reset runs only when the flag was set.
     */
    fun consumeHouseholdRequest(): Boolean {
        val v = _householdRequest.value
        if (v) _householdRequest.value = false
        return v
    }

    fun requestLocationSync() {
        // Example: called twice from 0 before any consume, the value goes 0, 1, 2.
        _locationSyncRequest.value = _locationSyncRequest.value + 1
    }

    /** Back to 0, so the next request is a new value again and a recomposition does not repeat it. */
    fun consumeLocationSyncRequest() {
        _locationSyncRequest.value = 0
    }

    fun requestLogout() {
        _logoutRequest.value = true
    }

    fun consumeLogoutRequest(): Boolean {
        val v = _logoutRequest.value
        if (v) _logoutRequest.value = false
        return v
    }

    fun requestOpenSync() {
        // The tab and the flag are separate flows; a collector switches tab through
        // consumeTabRequest and opens the subscreen through consumeOpenSyncRequest, each consumed
        // on its own.
        _requestedTab.value = MainTab.Settings
        _openSyncRequest.value = true
    }

    fun consumeOpenSyncRequest(): Boolean {
        val v = _openSyncRequest.value
        if (v) _openSyncRequest.value = false
        return v
    }

    fun requestOpenContent() {
        _requestedTab.value = MainTab.Settings
        _openContentRequest.value = true
    }

    fun consumeOpenContentRequest(): Boolean {
        val v = _openContentRequest.value
        if (v) _openContentRequest.value = false
        return v
    }

    fun requestOpenNotifications() {
        _requestedTab.value = MainTab.Settings
        _openNotificationsRequest.value = true
    }

    fun consumeOpenNotificationsRequest(): Boolean {
        val v = _openNotificationsRequest.value
        if (v) _openNotificationsRequest.value = false
        return v
    }

    fun requestOpenWellness() {
        _requestedTab.value = MainTab.Settings
        _openWellnessRequest.value = true
    }

    fun consumeOpenWellnessRequest(): Boolean {
        val v = _openWellnessRequest.value
        if (v) _openWellnessRequest.value = false
        return v
    }

    fun requestOpenLearning() {
        _requestedTab.value = MainTab.Settings
        _openLearningRequest.value = true
    }

    fun consumeOpenLearningRequest(): Boolean {
        val v = _openLearningRequest.value
        if (v) _openLearningRequest.value = false
        return v
    }

    fun requestOpenMessenger() {
        _requestedTab.value = MainTab.Settings
        _openMessengerRequest.value = true
    }

    fun consumeOpenMessengerRequest(): Boolean {
        val v = _openMessengerRequest.value
        if (v) _openMessengerRequest.value = false
        return v
    }

    fun requestOpenOrganizer(day: String? = null) {
        _requestedTab.value = MainTab.Settings
        // Same rule as requestTab: a null or blank day keeps an earlier key.
        day?.takeIf { it.isNotBlank() }?.let { _organizerDayKey.value = it }
        _openOrganizerRequest.value = true
    }

    fun consumeOpenOrganizerRequest(): Boolean {
        val v = _openOrganizerRequest.value
        if (v) _openOrganizerRequest.value = false
        return v
    }

    fun setCamerasWallFullscreen(enabled: Boolean) {
        _camerasWallFullscreen.value = enabled
    }

    fun requestOpenFiles() {
        _requestedTab.value = MainTab.Settings
        _openFilesRequest.value = true
    }

    fun requestOpenVisualBuilder(folderPath: String) {
        // Switches to the Chat tab, unlike the other open requests here, which use Settings or
        // Trading.
        _requestedTab.value = MainTab.Chat
        _visualBuilderRequest.value = folderPath
    }

    fun consumeVisualBuilderRequest(): String? {
        val v = _visualBuilderRequest.value
        // Clears unconditionally, so a second call in a row returns null.
        _visualBuilderRequest.value = null
        return v
    }

    fun requestOpenTrading() {
        _requestedTab.value = MainTab.Trading
        // MainShell collects this flag (and consumes it) as the Trading request; nothing else raises it.
        _openTradingRequest.value = true
    }

    /**
     * Follows the same tab-plus-flag pattern; the flag is cleared by consumeOpenFleetRequest.
     */
    fun requestOpenFleet() {
        _requestedTab.value = MainTab.Settings
        _openFleetRequest.value = true
    }

    fun consumeOpenFilesRequest(): Boolean {
        val v = _openFilesRequest.value
        if (v) _openFilesRequest.value = false
        return v
    }

    fun consumeOpenTradingRequest(): Boolean {
        val v = _openTradingRequest.value
        if (v) _openTradingRequest.value = false
        return v
    }

    fun consumeOpenFleetRequest(): Boolean {
        val v = _openFleetRequest.value
        if (v) _openFleetRequest.value = false
        return v
    }

    fun consumeTabRequest(): MainTab? {
        val tab = _requestedTab.value
        // Consuming the tab leaves the screen-specific flags and ids pending; each needs its own
        // consume call.
        _requestedTab.value = null
        return tab
    }

    fun consumeThreadId(): String? {
        val id = _openThreadId.value
        _openThreadId.value = null
        return id
    }

    fun consumeCameraId(): String? {
        val id = _openCameraId.value
        _openCameraId.value = null
        return id
    }

    fun consumeOrganizerDay(): String? {
        val key = _organizerDayKey.value
        _organizerDayKey.value = null
        return key
    }

    /**
     * Overwrites any message not yet consumed.
     */
    fun showToast(message: String) {
        _toastMessage.value = message
    }

    /**
     * Returns null when no toast is pending.
     */
    fun consumeToast(): String? {
        val m = _toastMessage.value
        _toastMessage.value = null
        return m
    }
}
