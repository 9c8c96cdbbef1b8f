package cz.pelvimex.ai.home

import androidx.compose.ui.test.hasText
import androidx.lifecycle.Lifecycle
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.testing.AppTest
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 7: heartbeats, and server commands acted on and acknowledged. */
class DevicePresenceTest : AppTest() {

    private val admin: MobileApi by lazy { apiFor("admin") }

    /** Signs in, starts the app and waits for the hub; returns the store and this device's id. */
    private fun startAt(username: String): Pair<SessionStore, String> {
        val store = signIn(username)
        launch()
        waitForText(", $username", substring = true)
        return store to requireNotNull(store.deviceId)
    }

    private fun record(deviceId: String): JSONObject {
        val items = admin.getJson(admin.url("home/dashboard")).getJSONObject("mobile_devices").getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }.first { it.optString("device_id") == deviceId }
    }

    private fun queue(deviceId: String, type: String, payload: JSONObject = JSONObject()): String =
        admin.postJson(admin.url("devices/commands"), JSONObject().put("device_id", deviceId).put("type", type).put("payload", payload))
            .getJSONObject("command").getString("id")

    private fun commandStatus(deviceId: String, commandId: String): String {
        val items = admin.getJson(admin.url("devices/commands", "device_id" to deviceId)).getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }.first { it.getString("id") == commandId }.getString("status")
    }

    /**
     * Background and back: the app's resume heartbeat fetches what is queued. A toast stays 4 s of
     * the test clock, which waiting moves on in leaps, so the clock is stepped frame by frame until
     * [toast] shows.
     */
    private fun resume(toast: String? = null) {
        compose.mainClock.autoAdvance = toast == null
        scenario!!.moveToState(Lifecycle.State.CREATED)
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        if (toast == null) return
        try {
            val end = System.currentTimeMillis() + 15_000
            while (compose.onAllNodes(hasText(toast), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()) {
                check(System.currentTimeMillis() < end) { "no toast: $toast" }
                compose.mainClock.advanceTimeByFrame()
                Thread.sleep(10)
            }
        } finally {
            compose.mainClock.autoAdvance = true
        }
    }

    @Test
    fun commandsFromTheServerAreActedOnAndAcknowledged() {
        val (_, deviceId) = startAt("admin")
        // The login heartbeat put this device on the hub's route.
        assertTrue(record(deviceId).optString("route") == "/")

        val toast = queue(deviceId, "show_toast", JSONObject().put("message", "Zpráva ze serveru"))
        val thread = queue(deviceId, "open_thread", JSONObject().put("thread_id", "t-nas"))
        resume(toast = "Zpráva ze serveru")
        // The shell switched to Chat on that thread and says so in its next heartbeat.
        compose.waitUntil(15_000) { record(deviceId).let { it.optString("route") == "/chat" && it.optString("active_thread_id") == "t-nas" } }
        compose.waitUntil(15_000) { commandStatus(deviceId, toast) == "done" && commandStatus(deviceId, thread) == "done" }
    }

    @Test
    fun syncCommandsChangeTheSettingAndSayWhy() {
        val (store, deviceId) = startAt("jana")
        queue(deviceId, "disable_sync")
        resume(toast = "Synchronizace byla vzdáleně vypnuta.")
        assertFalse(store.serverSyncEnabled)
    }

    @Test
    fun logoutCommandEndsTheSessionOnBothSides() {
        val (store, deviceId) = startAt("jana")
        val token = requireNotNull(store.sessionToken)
        val command = queue(deviceId, "logout")
        resume()
        waitForText("Přihlášení k serveru")
        assertFalse(SessionStore(context).isLoggedIn)
        // The app's logout still reached the server with the session it ended.
        compose.waitUntil(15_000) { !server.tokens.containsKey(token) }
        assertTrue(commandStatus(deviceId, command) == "done")
    }

    @Test
    fun blockedDeviceIsLoggedOutOnItsNextHeartbeat() {
        val (_, deviceId) = startAt("jana")
        admin.setDeviceBlocked(deviceId, true, null)
        resume()
        waitForText("Přihlášení k serveru")
        assertFalse(SessionStore(context).isLoggedIn)
    }
}
