/*
 * DeviceRegistrar keeps this install known to the server and carries out the commands the server
 * sends back. resolveDeviceId supplies a device id that it persists in SessionStore, and the
 * registration and heartbeat calls both use that id. Each network call builds a fresh MobileApi
 * from the store's origin and token and runs on the IO dispatcher. Heartbeat responses can log the
 * session out, switch sync on or off, and deliver pending actions; each action is dispatched to
 * DeviceSession and then acknowledged. Failures are caught and become false or Czech status text,
 * so callers never see exceptions.
 */
package cz.pelvimex.ai.data.device

import android.content.Context
import android.os.Build
import android.provider.Settings
import cz.pelvimex.ai.BuildConfig
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.push.PushRegistrar
import cz.pelvimex.ai.ui.MainTab
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

object DeviceRegistrar {
    /**
     * Returns the stored id if it is non-blank after trimming. Otherwise it builds one from
     * ANDROID_ID, or from the current time when ANDROID_ID is blank, and saves it. For example,
     * ANDROID_ID "abc123" gives "android-abc123".
     */
    fun resolveDeviceId(context: Context, sessionStore: SessionStore): String {
        val remembered = sessionStore.deviceId?.trim().orEmpty()
        if (remembered.isNotEmpty()) return remembered

        val androidId = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID,
        ).orEmpty().trim()
        // Without an Android ID, fall back to a time-based identifier.
        val fallback = if (androidId.isNotBlank()) {
            "android-$androidId"
        } else {
            "android-${System.currentTimeMillis()}"
        }

        // Saving the value keeps even the time-based id stable, so later calls return it instead
        // of minting a new one.
        sessionStore.deviceId = fallback
        return fallback
    }

    private fun deviceLabel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        // Blank parts are dropped before joining. Manufacturer "Google" with model "Pixel 7" gives
        // "Google Pixel 7", and two blank parts give "Android".
        return listOf(manufacturer, model).filter { it.isNotEmpty() }.joinToString(" ").ifBlank { "Android" }
    }

    /**
     * The when expression is exhaustive, so adding a MainTab value forces a route to be added
     * here.
     */
    fun routeForTab(tab: MainTab): String =
        when (tab) {
            MainTab.Home -> "/"
            MainTab.Chat -> "/chat"
            MainTab.Cameras -> "/cameras"
            MainTab.Trading -> "/trading"
            MainTab.Studio -> "/studio"
            MainTab.Settings -> "/settings"
        }

    suspend fun registerIfLoggedIn(context: Context, sessionStore: SessionStore) {
        // When logged out, this returns without registering the device or syncing the push token.
        if (!sessionStore.isLoggedIn) return
        withContext(Dispatchers.IO) {
            // Registration and push sync are caught separately, so a failed registration still
            // lets the push token sync run.
            runCatching {
                val deviceId = resolveDeviceId(context, sessionStore)
                val api = MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
                val serverDeviceId = api.registerDevice(
                    deviceId = deviceId,
                    appVersion = BuildConfig.VERSION_NAME,
                    deviceLabel = deviceLabel(),
                    deviceModel = Build.MODEL.orEmpty(),
                )
                // If the server assigns its own id, storing it makes resolveDeviceId return that
                // id for later heartbeats.
                if (serverDeviceId != deviceId) {
                    sessionStore.deviceId = serverDeviceId
                }
            }

            runCatching {
                PushRegistrar.syncTokenIfPossible(context, sessionStore)
            }
        }
    }

    suspend fun heartbeat(
        context: Context,
        sessionStore: SessionStore,
        route: String,
        reason: String,
        offlineQueueSize: Int = 0,
        activeThreadId: String = "",
    ): Boolean {
        // Returns true only when the request and all pending-action handling finish without
        // throwing. Any exception yields false.
        if (!sessionStore.isLoggedIn) return false
        return withContext(Dispatchers.IO) {
            runCatching {
                val deviceId = resolveDeviceId(context, sessionStore)
                val api = MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
                val json = api.sendDeviceHeartbeat(
                    deviceId = deviceId,
                    deviceLabel = deviceLabel(),
                    route = route,
                    reason = reason,
                    offlineQueueSize = offlineQueueSize,
                    activeThreadId = activeThreadId,
                )
                // The heartbeat time is recorded only after the request has returned.
                sessionStore.lastHeartbeatAt = System.currentTimeMillis()
                // A blocked flag requests logout, but the sync policy and pending actions are
                // still processed afterwards.
                if (json.optBoolean("blocked", false)) {
                    DeviceSession.requestLogout()
                }
                val syncPolicy = json.optJSONObject("sync_policy")
                // A missing sync_policy leaves the setting unchanged. A policy object without
                // "enabled" turns sync on.
                if (syncPolicy != null) {
                    sessionStore.serverSyncEnabled = syncPolicy.optBoolean("enabled", true)
                }
                processPendingActions(
                    sessionStore = sessionStore,
                    api = api,
                    deviceId = deviceId,
                    actions = json.optJSONArray("pending_actions"),
                )
                true
            }.getOrElse { false }
        }
    }

    private fun processPendingActions(
        sessionStore: SessionStore,
        api: MobileApi,
        deviceId: String,
        actions: JSONArray?,
    ) {
        // Commands are handled in parsed order. An exception while dispatching escapes to
        // heartbeat's runCatching, which skips the remaining commands.
        parseDeviceCommands(actions).forEach { (navigation, ack) ->
            when (navigation) {
                is DeviceNavigation.OpenTab -> {
                    DeviceSession.requestTab(
                        tab = navigation.tab,
                        threadId = navigation.threadId,
                        cameraId = navigation.cameraId,
                        organizerDay = navigation.organizerDay,
                        openHousehold = navigation.openHousehold,
                    )
                }
                DeviceNavigation.SyncLocation -> {
                    DeviceSession.requestLocationSync()
                }
                DeviceNavigation.DisableSync -> {
                    sessionStore.serverSyncEnabled = false
                    DeviceSession.showToast("Synchronizace byla vzdáleně vypnuta.")
                }
                DeviceNavigation.EnableSync -> {
                    sessionStore.serverSyncEnabled = true
                    DeviceSession.showToast("Synchronizace byla znovu povolena.")
                }
                is DeviceNavigation.ShowMessage -> {
                    DeviceSession.showToast(navigation.message)
                }
                DeviceNavigation.Logout -> {
                    DeviceSession.requestLogout()
                }
            }

            // Only commands that carry an ack are reported back. A failed acknowledgement is
            // swallowed, so the remaining commands still run.
            if (ack != null) {
                runCatching {
                    api.acknowledgeDeviceCommand(
                        deviceId = deviceId,
                        commandId = ack.commandId,
                        status = ack.status,
                        result = ack.result,
                    )
                }
            }
        }
    }

    suspend fun fetchPushStatus(sessionStore: SessionStore): String {
        if (!sessionStore.isLoggedIn) return "Nepřihlášeno"
        return withContext(Dispatchers.IO) {
            runCatching {
                val api = MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
                val json = api.getPushStatus()
                // Each key has a fallback key. For example, {"push_enabled":true,"backend":"fcm"}
                // gives "Aktivní (fcm)", and enabled without a provider gives "Aktivní".
                val enabled = json.optBoolean("enabled", json.optBoolean("push_enabled", false))
                val backend = json.optString("provider", json.optString("backend", "")).trim()
                when {
                    enabled && backend.isNotBlank() -> "Aktivní ($backend)"
                    enabled -> "Aktivní"
                    else -> "Vypnuto na serveru"
                }
            }.getOrElse { "Stav push nedostupný" }
        }
    }

    /**
     * Unlike the other calls, this does not require login up front, so the health check runs even
     * when logged out.
     */
    suspend fun testConnection(sessionStore: SessionStore): String {
        return withContext(Dispatchers.IO) {
            runCatching {
                val api = MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
                val healthy = api.health()
                // The login check comes after health, so an unreachable server is reported before
                // the missing session.
                if (!healthy) return@runCatching "Server neodpovídá na /mobile/health"
                if (!sessionStore.isLoggedIn) return@runCatching "API OK, ale nejste přihlášeni"
                val session = api.me()
                // The first non-null of display name, username and id is used, with "?" when all
                // three are null.
                val name = session.user.displayName ?: session.user.username ?: session.user.id ?: "?"
                "Připojeno · uživatel $name"
            }.getOrElse { it.message?.takeIf { message -> message.isNotBlank() } ?: "Test selhal" }
        }
    }
}
