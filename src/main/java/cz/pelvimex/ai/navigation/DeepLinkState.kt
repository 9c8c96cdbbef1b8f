/*
 * Parses an incoming Uri into a DeepLinkTarget and keeps it in a single-slot StateFlow until
 * something takes it. deliver reads the host and query parameters and writes a new target,
 * replacing any earlier target that was not consumed. Observers of pending see each change, and
 * consume reads the slot and then clears it. A null Uri or a blank or unrecognised host is dropped
 * without touching the slot.
 */
package cz.pelvimex.ai.navigation

import android.net.Uri
import cz.pelvimex.ai.ui.MainTab
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the deep link target that is waiting to be handled. */
object DeepLinkState {
    private val _pending = MutableStateFlow<DeepLinkTarget?>(null)
    val pending: StateFlow<DeepLinkTarget?> = _pending.asStateFlow()

    /**
     * For example, a Uri with host "Camera" and query camera_id=" 7 " gives tab Cameras and
     * cameraId "7", with every open flag false.
     */
    fun deliver(uri: Uri?) {
        if (uri == null) return
        val host = uri.host?.trim().orEmpty()
        if (host.isEmpty()) return
        // Query values are trimmed, and a blank value becomes null rather than "", so later code
        // only needs to check for null.
        val threadId = uri.getQueryParameter("thread_id")?.trim()?.takeIf { it.isNotEmpty() }
        val cameraId = uri.getQueryParameter("camera_id")?.trim()?.takeIf { it.isNotEmpty() }
        val day = uri.getQueryParameter("day")?.trim()?.takeIf { it.isNotEmpty() }
        // Many hosts share a tab, most of them Settings, so the open flags set below are what tell
        // them apart. An unknown host returns here before writing, which leaves any pending target
        // in place.
        val tab = when (host.lowercase()) {
            "chat" -> MainTab.Chat
            "dashboard" -> MainTab.Home
            "organizer" -> MainTab.Settings
            "messenger" -> MainTab.Settings
            "camera", "cameras" -> MainTab.Cameras
            "household" -> MainTab.Settings
            "notifications" -> MainTab.Settings
            "wellness" -> MainTab.Settings
            "learning" -> MainTab.Settings
            "files" -> MainTab.Settings
            "trading" -> MainTab.Trading
            "studio" -> MainTab.Studio
            "fleet" -> MainTab.Settings
            "content" -> MainTab.Home
            "sync" -> MainTab.Settings
            "more", "settings" -> MainTab.Settings
            "home" -> MainTab.Home
            else -> return
        }
        _pending.value = DeepLinkTarget(
            tab = tab,
            threadId = threadId,
            cameraId = cameraId,
            organizerDay = day,
            openHousehold = host.equals("household", ignoreCase = true),
            openOrganizer = host.equals("organizer", ignoreCase = true),
            openNotifications = host.equals("notifications", ignoreCase = true),
            openMessenger = host.equals("messenger", ignoreCase = true),
            openWellness = host.equals("wellness", ignoreCase = true),
            openLearning = host.equals("learning", ignoreCase = true),
            openFiles = host.equals("files", ignoreCase = true),
            openTrading = host.equals("trading", ignoreCase = true),
            openFleet = host.equals("fleet", ignoreCase = true),
            openContent = host.equals("content", ignoreCase = true),
            openSync = host.equals("sync", ignoreCase = true),
        )
    }

    /**
     * A target is handed out once: a second call returns null until deliver writes again.
     */
    fun consume(): DeepLinkTarget? {
        val value = _pending.value
        _pending.value = null
        return value
    }
}
