/*
 * Unit-tests parseDeviceCommands on hand-built JSON arrays. It checks which heartbeat entries
 * become a navigation step and which of them carry an acknowledgement with an id and status. It
 * also checks how open_route maps a route string and a day to a tab.
 */
package cz.pelvimex.ai.home

import cz.pelvimex.ai.data.device.DeviceNavigation
import cz.pelvimex.ai.data.device.parseDeviceCommands
import cz.pelvimex.ai.testing.HiroTestRunner
import cz.pelvimex.ai.ui.MainTab
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

/** How the heartbeat's pending_actions become navigation and acknowledgements. */
@RunWith(HiroTestRunner::class)
class DeviceCommandRulesTest {

    @Test
    fun unknownCommandsAreDroppedAndCommandsWithoutIdAreNotAcknowledged() {
        // The array mixes an unknown type, a non-object, a kind-only entry, an id under
        // command_id, and an empty type beside a kind.
        val parsed = parseDeviceCommands(
            JSONArray(
                """[
                  {"id": "c1", "type": "self_destruct"},
                  "not an object",
                  {"kind": "logout"},
                  {"command_id": "c2", "type": "show_toast", "payload": {"title": "Jen titulek"}},
                  {"id": "c3", "type": "", "kind": "logout"}
                ]""",
            ),
        )
        // c1 (unknown) and c3 (present but empty type; kind is not read then) are gone.
        assertEquals(2, parsed.size)
        // The entry with only "kind": "logout" still becomes Logout, but with no id it gets no
        // acknowledgement.
        assertEquals(DeviceNavigation.Logout, parsed[0].first)
        assertNull(parsed[0].second)
        // show_toast with only a title uses the title as its message, and command_id counts as the
        // id, acknowledged as "done".
        assertEquals(DeviceNavigation.ShowMessage("Jen titulek"), parsed[1].first)
        assertEquals("c2", parsed[1].second!!.commandId)
        assertEquals("done", parsed[1].second!!.status)
    }

    @Test
    fun openRouteChoosesTheTabByTheFirstMatchingWord() {
        // Builds one open_route command, with an optional route and a fixed day, and expects
        // exactly one OpenTab back.
        fun route(route: String?) = parseDeviceCommands(
            JSONArray().put(
                org.json.JSONObject().put("type", "open_route").put(
                    "payload",
                    org.json.JSONObject().apply { if (route != null) put("route", route) }.put("day", "2026-12-24"),
                ),
            ),
        ).single().first as DeviceNavigation.OpenTab

        // "/dashboard/camera" gives Home, not Cameras, because "dashboard" matches first.
        assertEquals(MainTab.Home, route("/dashboard/camera").tab)
        assertEquals(MainTab.Cameras, route("/cameras/3").tab)
        val household = route("/household")
        assertEquals(MainTab.Settings, household.tab)
        // "/household" opens Settings with the household flag set and passes the payload's day on.
        assertEquals(true, household.openHousehold)
        assertEquals("2026-12-24", household.organizerDay)
        // With no route given, the command falls back to the Chat tab.
        assertEquals(MainTab.Chat, route(null).tab)
    }
}
