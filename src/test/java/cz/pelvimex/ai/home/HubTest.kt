package cz.pelvimex.ai.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import cz.pelvimex.ai.data.device.DeviceSession
import cz.pelvimex.ai.testing.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Jobs 4-6: the home hub, the admin strip, the server overview and device management. */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class HubTest : AppTest() {

    private fun count(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().size

    private fun waitUntilGone(text: String) = waitFor(15_000) {
        count(text) == 0
    }

    private fun backToHub() {
        compose.onNodeWithContentDescription("Zpět").performClick()
        waitForText(", admin", substring = true)
    }

    /** The stand-in's record of one device, as the dashboard lists it to an admin. */
    private fun deviceRecord(deviceId: String): JSONObject? {
        val api = apiFor("admin")
        val items = api.getJson(api.url("home/dashboard")).getJSONObject("mobile_devices").getJSONArray("items")
        return (0 until items.length()).map { items.getJSONObject(it) }.firstOrNull { it.optString("device_id") == deviceId }
    }

    @Test
    fun hubShowsServerDataAndTilesThatOpenTheirPlaces() {
        signIn("admin")
        launch()
        waitForText(", admin", substring = true)
        waitForText("Pelhřimov")
        for (tile in listOf("Chat", "Kamery", "Organizér", "Trading", "Obsah", "Studio", "Domácnost", "Poznámky")) waitForText(tile)

        // Tab tiles: the shell's title names the tab the tile opened.
        clickText("Studio")
        waitUntilGone("Pelhřimov")
        waitForText("Studio")
        backToHub()
        clickText("Kamery")
        waitForText("Dohled")
        backToHub()

        // The server tile opens the overview with the dashboard's numbers.
        clickText("Server")
        waitForText("Přehled serveru")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Služby: 17/18 v pořádku · problémy: 1"))
        waitForText("23 %")
    }

    /** The shell's back arrow closes the visual builder that a chat job opened over the Chat tab. */
    @Test
    fun shellBackArrowClosesTheVisualBuilder() {
        signIn("admin")
        launch()
        waitForText(", admin", substring = true)
        DeviceSession.requestOpenVisualBuilder("/srv/codegen/vizitka/package.json")
        waitForText("Vizuální editor")
        // The builder has its own arrow below the shell's.
        val arrows = compose.onAllNodes(hasContentDescription("Zpět"))
        arrows[arrows.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index].performClick()
        waitUntilGone("Vizuální editor")
    }

    @Test
    fun adminStripShowsServerTasksAndUsersAndATaskOpensItsScreen() {
        signIn("admin")
        launch()
        waitForText("Běží na pozadí")
        waitForText("Trénink datasetu")
        waitForText("Admin · aktivní uživatelé")
        waitForText("Pracovní PC · Firefox")
        // A job without its own tab leads to the server overview, which only the hub can show.
        clickText("Přepis záznamu schůzky")
        waitForText("Přehled serveru")
    }

    @Test
    fun plainUserSeesNoAdminStripAndCannotManageDevices() {
        val store = signIn("jana")
        launch()
        waitForText(", jana", substring = true)
        clickText("Zařízení")
        waitForText("Zařízení vašeho účtu")
        assertEquals(0, count("Admin · aktivní uživatelé") + count("Přepis záznamu schůzky") + count("Sloučit duplicity"))
        // The app registered this phone for jana on login; its sheet offers no actions.
        val ownDevice = requireNotNull(store.deviceId)
        val name = requireNotNull(deviceRecord(ownDevice)).getString("device_name")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(name))
        clickText(name)
        waitForText("Správu zařízení mohou provádět jen administrátoři.")
        assertEquals(0, count("Zablokovat"))
    }

    @Test
    fun deviceManagementActionsReachTheServerAndTheListFollows() {
        // Two records of one tablet, as a reinstall leaves them.
        val jana = apiFor("jana")
        jana.registerDevice("tab-old", "0.25.0", "Testovací tablet", "Tab A")
        jana.registerDevice("tab-new", "0.26.0", "Testovací tablet", "Tab A")
        signIn("admin")
        launch()
        waitForText(", admin", substring = true)
        clickText("Zařízení")
        waitForText("Zařízení (${deviceCount()})")

        clickText("Sloučit duplicity")
        waitFor(15_000) {
            listOf("tab-old", "tab-new").count { deviceRecord(it) != null } == 1
        }
        waitForText("Zařízení (${deviceCount()})")
        val kept = listOf("tab-old", "tab-new").firstNotNullOf { deviceRecord(it) }
        assertEquals(2, kept.getInt("merged_count"))

        openTablet()
        clickAction("Zablokovat")
        waitFor(15_000) {
            deviceRecord(kept.getString("device_id"))!!.getBoolean("blocked")
        }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("zablokováno", substring = true))

        openTablet()
        clickAction("Připojit (profil)")
        waitFor(15_000) {
            val api = apiFor("admin")
            val queued = api.getJson(api.url("devices/commands", "device_id" to kept.getString("device_id"))).getJSONArray("items")
            queued.length() == 1 && queued.getJSONObject(0).getString("type") == "open_route"
        }

        openTablet()
        clickAction("Odstranit ze serveru")
        waitFor(15_000) {
            deviceRecord(kept.getString("device_id")) == null
        }
        waitForText("Zařízení (${deviceCount()})")
        assertEquals(0, count("Testovací tablet"))
    }

    private fun deviceCount(): Int {
        val api = apiFor("admin")
        return api.getJson(api.url("home/dashboard")).getJSONObject("mobile_devices").getJSONArray("items").length()
    }

    /**
     * The list is longer than the screen: scrolls to the tablet's row and opens its sheet, once the
     * last action's sheet has closed (the app closes it when that action is done).
     */
    private fun openTablet() {
        waitUntilGone("Odstranit ze serveru")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Testovací tablet"))
        clickText("Testovací tablet")
    }

    /** Clicks a sheet action once it is enabled: the sheet disables all of them while one runs. */
    private fun clickAction(label: String) {
        waitFor(15_000) { compose.onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        clickText(label)
    }
}
