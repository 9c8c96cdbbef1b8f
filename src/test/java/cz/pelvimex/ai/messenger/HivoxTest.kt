package cz.pelvimex.ai.messenger

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ActivityScenario
import cz.pelvimex.ai.MainActivity
import cz.pelvimex.ai.push.HivoxSluzba
import cz.pelvimex.ai.testing.AppTest
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Job 30: the Hivox service keeps the connection, notifies and opens the requested conversation. */
@Config(qualifiers = "w411dp-h1400dp")
class HivoxTest : AppTest() {

    @Before
    fun cleanMessenger() = server.resetMessenger()

    @Test
    fun messageToAClosedConversationNotifiesAndTheTapOpensIt() {
        val jana = apiFor("jana")
        val cid = jana.createMessengerDirect("u1")
        fun napis() = jana.sendMessengerMessage(cid, "c2lmcmE=", "bm9uY2U=", "text", UUID.randomUUID().toString(), "jana-pc", 1, null)

        signIn()
        launch()
        // The shell starts the service; the system would run it, here the test does.
        var start: Intent? = null
        compose.waitUntil(15_000) {
            start = shadowOf(context as Application).nextStartedService?.takeIf { it.component?.className == HivoxSluzba::class.java.name }
            start != null
        }
        fun dotazu() = synchronized(server.log) { server.log.count { it == "GET /mobile/messenger/events" } }
        val predtim = dotazu()
        val sluzba = Robolectric.buildService(HivoxSluzba::class.java, start).create().startCommand(0, 1)
        try {
            // Listening once the first poll has set the cursor and the second one waits.
            compose.waitUntil(10_000) { dotazu() >= predtim + 2 }
            napis()
            val notifikace = shadowOf(context.getSystemService(NotificationManager::class.java)!!)
            var zprava: Notification? = null
            waitFor(15_000) {
                // The socket hands its events to the main thread, which runs them when it is free.
                zprava = notifikace.allNotifications.firstOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Jana" }
                zprava != null
            }
            assertEquals("Nová zpráva", zprava!!.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
            val tap = shadowOf(zprava!!.contentIntent).savedIntent
            assertEquals(cid, tap.getStringExtra(HivoxSluzba.EXTRA_KONVERZACE))

            // The tap starts the app on that conversation.
            scenario?.close()
            scenario = ActivityScenario.launch<MainActivity>(tap)
            waitForText("DM")
            waitForText("🔒 (nešlo dešifrovat)")

            // The conversation on screen shows new messages itself, without a notification.
            context.getSystemService(NotificationManager::class.java)!!.cancelAll()
            napis()
            waitFor(15_000) {
                compose.onAllNodes(hasText("🔒 (nešlo dešifrovat)"), useUnmergedTree = true).fetchSemanticsNodes().size == 2
            }
            assertTrue(notifikace.allNotifications.none { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == "Jana" })
        } finally {
            sluzba.destroy()
        }
    }
}
