/*
 * Holds the Compose state behind the home screen: the dashboard, the cached location fix and its
 * address, admin and background task lists, presence, parity hub tiles and device-management
 * state. refresh runs an optional location sync, the dashboard request and the tile load on the IO
 * dispatcher, then refreshes admin tasks and logs activity. Admin task lists are fed by a
 * 15-second polling loop and by every emission of SyncActivityTracker.localTasks, and both paths
 * end in mergeAdminTasks and publishBackgroundTasks. All device actions go through
 * runDeviceAction, which checks the admin role, runs the call on IO and then reloads the
 * dashboard.
 */
package cz.pelvimex.ai.ui.home

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.AdminActivePresence
import cz.pelvimex.ai.data.api.AdminActiveTask
import cz.pelvimex.ai.data.api.HomeDashboard
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.MobileDeviceSummary
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.ActivityReporter
import cz.pelvimex.ai.data.device.DeviceRegistrar
import cz.pelvimex.ai.data.parity.ClientParityParser
import cz.pelvimex.ai.data.parity.ParityHubTile
import cz.pelvimex.ai.location.LocationAddressResolver
import cz.pelvimex.ai.location.LocationFix
import cz.pelvimex.ai.location.LocationTracker
import cz.pelvimex.ai.sync.SyncActivityTracker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HomeViewModel(
    private val api: MobileApi,
    private val sessionStore: SessionStore,
    private val appContext: Context,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {
    /**
     * The running polling loop. Null or an inactive job means no loop is running, and
     * startAdminTaskPolling relies on this to avoid starting a second one.
     */
    private var adminPollJob: Job? = null

    var dashboard by mutableStateOf<HomeDashboard?>(null)
        private set
    var localLocation by mutableStateOf<LocationFix?>(null)
        private set
    var locationAddress by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isSyncingLocation by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var locationMessage by mutableStateOf<String?>(null)
        private set
    var adminActiveTasks by mutableStateOf<List<AdminActiveTask>>(emptyList())
        private set
    var backgroundTasks by mutableStateOf<List<AdminActiveTask>>(emptyList())
        private set
    var adminActivePresence by mutableStateOf<List<AdminActivePresence>>(emptyList())
        private set
    /**
     * Stays at 45 until a successful presence response replaces it. A failed admin refresh leaves
     * the last value in place.
     */
    var adminPresenceWindowMinutes by mutableStateOf(45)
        private set
    var parityHubTiles by mutableStateOf<List<ParityHubTile>>(emptyList())
        private set
    var selectedDevice by mutableStateOf<MobileDeviceSummary?>(null)
        private set
    var deviceActionMessage by mutableStateOf<String?>(null)
        private set
    var deviceActionBusy by mutableStateOf(false)
        private set

    /**
     * Resolved again on every read rather than cached.
     */
    val currentDeviceId: String
        get() = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)

    /**
     * The admin role is checked again on each localTasks emission. Admins trigger a full remote
     * refresh, while other users only republish their local tasks.
     */
    init {
        refreshLocalLocationFromStore()
        viewModelScope.launch {
            SyncActivityTracker.localTasks.collect {
                if (sessionStore.capabilities.isAdmin) {
                    refreshAdminTasks()
                } else {
                    publishBackgroundTasks()
                }
            }
        }
        if (sessionStore.capabilities.isAdmin) {
            startAdminTaskPolling()
        }
    }

    /**
     * Admins see remote entries merged with the currently active local tasks, and everyone else
     * sees only the active local tasks. Entries marked local are filtered out of adminActiveTasks
     * first, so the live local snapshot replaces any stale local copy.
     */
    private fun publishBackgroundTasks() {
        val local = SyncActivityTracker.localTasks.value.filter(AdminActiveTask::active)
        backgroundTasks = if (sessionStore.capabilities.isAdmin) {
            mergeAdminTasks(adminActiveTasks.filter { !it.local }, local)
        } else {
            local
        }
    }

    /**
     * Returns early for non-admins or when a loop is already active. refreshAdminTasks launches
     * its own coroutine, so the 15-second delay starts as soon as each request is launched, not
     * when it finishes.
     */
    fun startAdminTaskPolling() {
        if (!sessionStore.capabilities.isAdmin) return
        if (adminPollJob?.isActive == true) return
        adminPollJob = viewModelScope.launch {
            while (isActive) {
                refreshAdminTasks()
                delay(15_000)
            }
        }
    }

    /**
     * Nulling the job lets a later startAdminTaskPolling start a fresh loop.
     */
    fun stopAdminTaskPolling() {
        adminPollJob?.cancel()
        adminPollJob = null
    }

    fun refreshAdminTasks() {
        // Clears the lists synchronously for non-admins, with no network call.
        if (!sessionStore.capabilities.isAdmin) {
            adminActiveTasks = emptyList()
            adminActivePresence = emptyList()
            publishBackgroundTasks()
            return
        }
        viewModelScope.launch {
            // Taken before the network calls. Local tasks that change during the request are
            // merged only on the next emission or poll.
            val localSnapshot = SyncActivityTracker.localTasks.value
            try {
                val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
                // The two requests run one after the other. If the tasks call throws, presence is
                // not requested.
                val bundle = withContext(Dispatchers.IO) { api.getAdminActiveTasks(deviceId) }
                val presence = withContext(Dispatchers.IO) { api.getAdminActivePresence() }
                adminActiveTasks = mergeAdminTasks(bundle.tasks, localSnapshot)
                adminActivePresence = presence.items
                adminPresenceWindowMinutes = presence.windowMinutes
                publishBackgroundTasks()
            } catch (exception: Exception) {
                if (exception is MobileApiException.Unauthorized) {
                    onUnauthorized()
                }
                // Any failure falls back to the active local tasks and empty presence.
                // Unauthorized errors also call onUnauthorized first.
                adminActiveTasks = localSnapshot.filter(AdminActiveTask::active)
                adminActivePresence = emptyList()
                publishBackgroundTasks()
            }
        }
    }

    /**
     * Keys entries by id and drops inactive ones from both lists, and a local entry replaces a
     * remote one with the same id. mutableMapOf keeps insertion order, so remote [1, 2] and local
     * [2', 3] give [1, 2', 3].
     */
    private fun mergeAdminTasks(
        remote: List<AdminActiveTask>,
        local: List<AdminActiveTask>,
    ): List<AdminActiveTask> {
        val merged = mutableMapOf<String, AdminActiveTask>()
        remote.filter(AdminActiveTask::active).forEach { merged[it.id] = it }
        local.filter(AdminActiveTask::active).forEach { merged[it.id] = it }
        return merged.values.toList()
    }

    /**
     * A fix is built only when latitude, longitude and a non-blank timestamp are all stored, and
     * the source defaults to "cached". The address is resolved in a separate coroutine, so it can
     * arrive after localLocation is set.
     */
    fun refreshLocalLocationFromStore() {
        val lat = sessionStore.lastLocationLat
        val lon = sessionStore.lastLocationLon
        val capturedAt = sessionStore.lastLocationAt
        localLocation = if (lat != null && lon != null && !capturedAt.isNullOrBlank()) {
            LocationFix(
                lat,
                lon,
                sessionStore.lastLocationAccuracyM,
                capturedAt,
                sessionStore.lastLocationSource ?: "cached",
            )
        } else {
            null
        }
        val fix = localLocation
        if (fix == null) {
            locationAddress = null
        } else {
            viewModelScope.launch {
                locationAddress = withContext(Dispatchers.IO) {
                    LocationAddressResolver.resolve(appContext, fix.lat, fix.lon)
                }
            }
        }
    }

    /**
     * Inside the IO block, the order is the optional GPS sync, then a re-read of the store so a
     * fresh fix shows, then the dashboard, then the tiles. A failing dashboard request skips the
     * tiles, the admin refresh and the activity log, and sets errorMessage instead.
     */
    fun refresh() {
        viewModelScope.launch {
            try {
                isLoading = true
                errorMessage = null
                withContext(Dispatchers.IO) {
                    if (sessionStore.locationSyncEnabled && LocationTracker.hasPermission(appContext)) {
                        isSyncingLocation = true
                        // Paired with the end below. The catch block ends "location" again in case
                        // an exception lands between begin and end.
                        SyncActivityTracker.begin("location", "Sync polohy", "GPS → server")
                        val fix = LocationTracker.syncLocation(appContext, sessionStore)
                        if (fix != null) {
                            locationMessage = "Poloha odeslána — počasí podle GPS"
                        }
                        SyncActivityTracker.end("location")
                        isSyncingLocation = false
                    }
                    refreshLocalLocationFromStore()
                    dashboard = api.getHomeDashboard()
                    parityHubTiles = loadParityHubTiles()
                }
                if (sessionStore.capabilities.isAdmin) {
                    refreshAdminTasks()
                }
                // Logs the device count and weather place, with 0 and an empty string when the
                // dashboard or its fields are missing.
                ActivityReporter.log(
                    appContext,
                    sessionStore,
                    "home_dashboard",
                    JSONObject()
                        .put("mobile_devices", dashboard?.devices?.size ?: 0)
                        .put("weather_place", dashboard?.weather?.place ?: ""),
                )
            } catch (exception: Exception) {
                SyncActivityTracker.end("location")
                if (exception is MobileApiException.Unauthorized) {
                    onUnauthorized()
                }
                errorMessage = exception.message.orEmpty().ifBlank { "Domů se nepodařilo načíst" }
            } finally {
                isLoading = false
                isSyncingLocation = false
            }
        }
    }

    /**
     * The permission check runs synchronously and reports through locationMessage. On success the
     * fix and address are published and logged, and refresh() then reloads the dashboard, which
     * may sync location again when locationSyncEnabled is set.
     */
    fun syncLocation() {
        if (!LocationTracker.hasPermission(appContext)) {
            locationMessage = "Chybí oprávnění k poloze"
            return
        }
        viewModelScope.launch {
            try {
                isSyncingLocation = true
                locationMessage = null
                SyncActivityTracker.begin("location", "Sync polohy", "GPS → server")
                val fix = withContext(Dispatchers.IO) {
                    LocationTracker.syncLocation(appContext, sessionStore)
                }
                if (fix == null) {
                    locationMessage = "GPS poloha není k dispozici"
                    // Returning from launch still runs the finally block, which ends the tracker
                    // entry and clears the flag.
                    return@launch
                }
                localLocation = fix
                locationAddress = withContext(Dispatchers.IO) {
                    LocationAddressResolver.resolve(appContext, fix.lat, fix.lon)
                }
                locationMessage = "Poloha odeslána na server"
                ActivityReporter.log(
                    appContext,
                    sessionStore,
                    "location",
                    JSONObject()
                        .put("lat", fix.lat)
                        .put("lon", fix.lon)
                        .put("accuracy_m", fix.accuracyM?.toDouble())
                        .put("source", fix.source),
                    locationMessage,
                )
                refresh()
            } catch (exception: Exception) {
                locationMessage = exception.message.orEmpty().ifBlank { "Sync polohy selhal" }
            } finally {
                SyncActivityTracker.end("location")
                isSyncingLocation = false
            }
        }
    }

    fun openDeviceManagement(device: MobileDeviceSummary) {
        selectedDevice = device
    }

    fun dismissDeviceManagement() {
        selectedDevice = null
    }

    /**
     * Returns the message once and clears it, so the UI shows each message only once.
     */
    fun consumeDeviceActionMessage(): String? =
        deviceActionMessage.also { deviceActionMessage = null }

    fun connectToDevice(device: MobileDeviceSummary) {
        // Queues an "open_route" command to the root route "/" for the device's user.
        runDeviceAction("Otevírám vzdálené zařízení…") {
            api.queueDeviceCommand(
                device.deviceId,
                "open_route",
                device.userId,
                "/",
            )
        }
    }

    fun toggleDeviceSync(device: MobileDeviceSummary, enabled: Boolean) {
        runDeviceAction(if (enabled) "Sync zapínám…" else "Sync vypínám…") {
            api.updateDeviceSyncPolicy(
                device.deviceId,
                enabled,
                device.userId,
            )
        }
    }

    fun remoteLogoutDevice(device: MobileDeviceSummary) {
        runDeviceAction("Odesílám odhlášení…") {
            api.queueDeviceCommand(
                device.deviceId,
                "logout",
                device.userId,
            )
        }
    }

    fun blockDevice(device: MobileDeviceSummary, blocked: Boolean) {
        runDeviceAction(if (blocked) "Blokuji zařízení…" else "Odblokovávám zařízení…") {
            api.setDeviceBlocked(
                device.deviceId,
                blocked,
                device.userId,
            )
        }
    }

    fun removeDevice(device: MobileDeviceSummary) {
        runDeviceAction("Odebírám zařízení…") {
            api.deleteRemoteDevice(
                device.deviceId,
                device.userId,
            )
        }
    }

    /**
     * Returns silently for non-admins. The other device actions instead set "Vyžadována admin
     * role" through runDeviceAction.
     */
    fun dedupeDevices() {
        if (!sessionStore.capabilities.isAdmin) return
        runDeviceAction("Slučuji duplicitní záznamy…") {
            api.dedupeDevices()
        }
    }

    /**
     * Sets busy and the progress text, runs block on IO, closes the management sheet, then starts
     * refresh. refresh launches its own coroutine, so "Hotovo" is set before the dashboard reload
     * finishes. On failure the sheet stays open with the error text, and unauthorized errors do
     * not reach onUnauthorized here.
     */
    private fun runDeviceAction(progress: String, block: () -> Unit) {
        if (!sessionStore.capabilities.isAdmin) {
            deviceActionMessage = "Vyžadována admin role"
            return
        }
        viewModelScope.launch {
            try {
                deviceActionBusy = true
                deviceActionMessage = progress
                withContext(Dispatchers.IO) { block() }
                dismissDeviceManagement()
                refresh()
                deviceActionMessage = "Hotovo"
            } catch (exception: Exception) {
                deviceActionMessage = exception.message.orEmpty().ifBlank { "Akce selhala" }
            } finally {
                deviceActionBusy = false
            }
        }
    }

    /**
     * Tries the client-parity endpoint first. On any exception it parses the bootstrap "parity"
     * object, using an empty object when that key is absent, and falls back to an empty list if
     * that also throws, so refresh never fails because of tiles.
     */
    private fun loadParityHubTiles(): List<ParityHubTile> = try {
        ClientParityParser.parseHubTiles(api.getClientParity("android"))
    } catch (_: Exception) {
        try {
            ClientParityParser.parseHubTiles(api.getBootstrap("android").optJSONObject("parity") ?: JSONObject())
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Cancels the polling loop before the ViewModel is torn down.
     */
    override fun onCleared() {
        stopAdminTaskPolling()
        super.onCleared()
    }

    companion object {
        /**
         * Ignores modelClass and always builds a HomeViewModel, so the unchecked cast is correct
         * only when that class is requested.
         */
        fun factory(
            api: MobileApi,
            sessionStore: SessionStore,
            appContext: Context,
            onUnauthorized: () -> Unit,
        ): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return HomeViewModel(api, sessionStore, appContext, onUnauthorized) as T
                }
            }
        }
    }
}
