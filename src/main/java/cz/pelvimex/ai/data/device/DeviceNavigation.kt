/*
 * Turns a JSON array of server device commands into in-app actions, each paired with an
 * acknowledgement when the command carries an id. The sealed hierarchy covers showing a message,
 * opening a main tab with an optional thread, camera or organizer-day target, switching sync on or
 * off, syncing location and logging out. parseDeviceCommands reads each entry's type and payload
 * and maps known types to one of these actions. Unknown types are dropped together with their
 * acknowledgement, and the output keeps the input order.
 */
package cz.pelvimex.ai.data.device

import cz.pelvimex.ai.ui.MainTab
import org.json.JSONArray
import org.json.JSONObject

sealed class DeviceNavigation {
    data class ShowMessage(val message: String) : DeviceNavigation()
    /**
     * A null target means only switching to the tab; openHousehold is set only by open_route.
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

fun parseDeviceCommands(actions: JSONArray?): List<Pair<DeviceNavigation, DeviceCommandAck?>> {
    // A null or empty array yields an empty list.
    if (actions == null || actions.length() == 0) return emptyList()
    val out = mutableListOf<Pair<DeviceNavigation, DeviceCommandAck?>>()
    for (i in 0 until actions.length()) {
        // Entries that are not JSON objects are skipped.
        val action = actions.optJSONObject(i) ?: continue
        // "type" takes precedence, "kind" is read only when "type" is absent, and surrounding
        // whitespace is trimmed.
        val type = action.optString("type", action.optString("kind")).trim()
        val payload = action.optJSONObject("payload") ?: JSONObject()
        // The id falls back to "command_id", and an empty id produces no acknowledgement.
        val commandId = action.optString("id", action.optString("command_id")).trim().takeIf { it.isNotEmpty() }
        // The acknowledgement is marked done while parsing, before the action runs, and its result
        // records the command type.
        val ack = commandId?.let {
            DeviceCommandAck(
                commandId = it,
                status = "done",
                result = JSONObject().put("executed", true).put("type", type),
            )
        }
        val navigation = when (type) {
            "open_thread" -> DeviceNavigation.OpenTab(
                tab = MainTab.Chat,
                threadId = payload.optString("thread_id").takeIf { it.isNotBlank() },
            )

            "open_camera" -> DeviceNavigation.OpenTab(
                tab = MainTab.Cameras,
                cameraId = payload.optString("camera_id").takeIf { it.isNotBlank() },
            )

            "open_organizer_day" -> DeviceNavigation.OpenTab(
                tab = MainTab.Settings,
                organizerDay = payload.optString("day").takeIf { it.isNotBlank() },
            )

            "show_toast" -> DeviceNavigation.ShowMessage(
                payload.optString("message", payload.optString("title", "Příkaz ze SENTRA")),
            )

            "open_route" -> {
                // A missing route defaults to "/chat", which falls through to the Chat tab.
                val route = payload.optString("route", "/chat")
                DeviceNavigation.OpenTab(
                    tab = when {
                        // The checks run in order and the first match wins, so "/home/camera"
                        // opens Home, while "/household" opens Settings with openHousehold true.
                        route.contains("dashboard", ignoreCase = true) || route == "/" || route.contains("home", ignoreCase = true) -> MainTab.Home
                        route.contains("camera", ignoreCase = true) -> MainTab.Cameras
                        route.contains("trading", ignoreCase = true) -> MainTab.Trading
                        route.contains("household", ignoreCase = true) -> MainTab.Settings
                        route.contains("organizer", ignoreCase = true) -> MainTab.Settings
                        route.contains("setting", ignoreCase = true) -> MainTab.Settings
                        else -> MainTab.Chat
                    },
                    threadId = payload.optString("thread_id").takeIf { it.isNotBlank() },
                    cameraId = payload.optString("camera_id").takeIf { it.isNotBlank() },
                    organizerDay = payload.optString("day").takeIf { it.isNotBlank() },
                    openHousehold = route.contains("household", ignoreCase = true),
                )
            }

            "disable_sync" -> DeviceNavigation.DisableSync
            "enable_sync" -> DeviceNavigation.EnableSync
            "sync_location" -> DeviceNavigation.SyncLocation
            "logout" -> DeviceNavigation.Logout
            else -> null
        }
        // When the type is unknown, navigation is null, so the command and its acknowledgement are
        // both left out.
        if (navigation != null) {
            out += navigation to ack
        }
    }
    return out
}
