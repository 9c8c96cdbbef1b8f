package cz.pelvimex.ai.messenger

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import cz.pelvimex.ai.data.api.parseMessengerHub
import cz.pelvimex.ai.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 27: the messenger hub and its comms-link panel. */
@Config(qualifiers = "w411dp-h1400dp")
class MessengerHubTest : AppTest() {

    @Before
    fun cleanMessenger() = server.resetMessenger()

    private fun shown(text: String): Int =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size

    @Test
    fun hubListsSourcesDevicesAndUnreadAndStartsADirectChat() {
        // Jana wrote twice while the admin was away; the server counts what it can't read.
        val jana = apiFor("jana")
        val dm = jana.createMessengerDirect("u1")
        repeat(2) { jana.sendMessengerMessage(dm, "c2lmcmE=", "bm9uY2U=", "text", "k$it", "jana-pc", 1, null) }
        val pred = jana.listMessengerConversations().getJSONArray("conversations").length()

        signIn()
        launch("hiroai://messenger")
        waitForText("Hivox (šifrované zprávy)")
        waitForText("PC pracovna")
        waitForText("Rodina")
        waitForText("Jana")
        waitForText("2")
        // Topics belong inside their group, not in the hub's list.
        assertEquals(0, shown("Nákupy"))

        compose.onNodeWithContentDescription("Nová konverzace").performClick()
        waitForText("Nová konverzace")
        compose.onNode(hasText("Jana") and hasClickAction(), useUnmergedTree = true).performClick()
        // The existing direct conversation opens, not a second one.
        waitForText("DM")
        waitForText("Zpráva")
        assertEquals(pred, jana.listMessengerConversations().getJSONArray("conversations").length())
    }

    @Test
    fun commsLinkPanelLinksAndUnlinksThisDevice() {
        signIn()
        launch("hiroai://messenger")
        clickText("Propojit zařízení")
        waitForText("Nepropojeno")
        // The seed's linked PC is listed in the panel too.
        waitForText("PC pracovna")
        clickText("Propojit toto zařízení")
        waitForText("Propojeno s hubem")
        val admin = apiFor()
        val propojena = parseMessengerHub(admin.commsHub(), emptyList()).linkedDevices
        assertEquals(2, propojena.size)
        assertTrue(propojena.any { it.platform == "android" })

        clickText("Odpojit toto zařízení")
        waitForText("Nepropojeno")
        assertEquals(1, parseMessengerHub(admin.commsHub(), emptyList()).linkedDevices.size)
        // The panel's own back (above the shell's in the tree) leads to the settings it belongs to.
        compose.onAllNodesWithContentDescription("Zpět").onFirst().performClick()
        waitForText("Správa účtu a přihlášení")
    }
}
