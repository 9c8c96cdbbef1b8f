/*
 * Tests push handling in the Firebase messaging service built by Robolectric, token syncing, and
 * the location sender in Settings. push() feeds a data message to a fresh service instance.
 * posted() reads notifications from the shadow NotificationManager, and tapLink() recovers the URI
 * of the intent that tapping a notification would send. Server side effects are checked by
 * counting request lines in the server's log.
 */
package cz.pelvimex.ai.settings

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.SystemClock
import com.google.firebase.messaging.RemoteMessage
import cz.pelvimex.ai.MainActivity
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.push.HiroFirebaseMessagingService
import cz.pelvimex.ai.push.HiroNotificationChannels
import cz.pelvimex.ai.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 10 and 11: push messages and token sync; the location sync from Settings. */
@Config(qualifiers = "w411dp-h1400dp")
class PushLocationTest : AppTest() {

    /**
     * A new service is made for each message, and create() runs its onCreate first.
     */
    private fun service() = Robolectric.buildService(HiroFirebaseMessagingService::class.java).create().get()

    private fun push(vararg data: Pair<String, String>) {
        service().onMessageReceived(RemoteMessage.Builder("hiro@fcm.test").setData(mapOf(*data)).build())
        // Notification ids are the post's millisecond: the next post waits for the clock to move on.
        val postedAt = System.currentTimeMillis()
        // Sleeps 1 ms at a time; without this, two pushes in the same millisecond would share an
        // id and the second would replace the first.
        while (System.currentTimeMillis() == postedAt) SystemClock.sleep(1)
    }

    private fun posted(): List<Notification> =
        shadowOf(context.getSystemService(NotificationManager::class.java)!!).allNotifications

    /**
     * single() fails if no notification, or more than one, carries the title.
     */
    private fun posted(title: String) = posted().single { it.extras.getString(Notification.EXTRA_TITLE) == title }

    private fun tapLink(n: Notification): Uri? = shadowOf(n.contentIntent).savedIntent.data

    private fun count(entry: String) = synchronized(server.log) { server.log.count { it == entry } }

    @Test
    fun pushMessagePostsANotificationWhoseTapOpensItsLink() {
        push("title" to "Wellness", "body" to "Čas na protažení", "route" to "wellness")
        val n = posted("Wellness")
        assertEquals(Uri.parse("hiroai://wellness"), tapLink(n))
        assertEquals(MainActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun pushRoutingPicksLinkAndChannelAndDropsEmptyMessages() {
        push("title" to "Hotovo", "body" to "Build doběhl", "action_type" to "codegen_job_done", "thread_id" to "t 7", "route" to "trading")
        push("title" to "Volá Jana", "body" to "Hovor", "source" to "call")
        push("title" to "Kamera", "body" to "Pohyb", "camera_id" to "cam-1")
        push("title" to "Odkaz", "body" to "Den", "preview_url" to "hiroai://organizer?day=2025-01-15")
        push("body" to " ")
        // A finished codegen job with a thread opens that thread even when the route says trading.
        assertEquals("hiroai://chat?thread_id=t%207", tapLink(posted("Hotovo")).toString())
        val call = posted("Volá Jana")
        assertEquals(Uri.parse("hiroai://messenger"), tapLink(call))
        assertEquals(HiroNotificationChannels.CALLS, call.channelId)
        // A call goes to the calls channel and carries a full-screen intent.
        assertNotNull(call.fullScreenIntent)
        assertEquals("hiroai://cameras?camera_id=cam-1", tapLink(posted("Kamera")).toString())
        assertEquals("hiroai://organizer?day=2025-01-15", tapLink(posted("Odkaz")).toString())
        // The blank message with the default title posted nothing.
        assertEquals(4, posted().size)
    }

    @Test
    fun newTokenIsSentOnlyWhileSignedInAndTheTestPushThenGoesThrough() {
        val sent = count("POST /mobile/push/token")
        // This token arrives before sign-in, and the count check below shows it never reached the
        // server.
        service().onNewToken(" tok-ven ")
        val store = signIn().apply { autoSyncOnResume = false }
        service().onNewToken(" tok-1 ")
        // The stored token has its surrounding spaces trimmed.
        compose.waitUntil(10_000) { SessionStore(context).lastPushToken == "tok-1" }
        assertEquals(sent + 1, count("POST /mobile/push/token"))

        launch("hiroai://settings")
        waitForText("Push: Aktivní (fcm)")
        clickText("Odeslat testovací push z backendu")
        waitForText("Test notifikace odeslána")
        // FCM is not configured in this build: registering reports it instead of a token.
        clickText("Zaregistrovat zařízení a zkontrolovat token")
        waitForText("FCM není nakonfigurován (placeholder google-services.json)")
        // Registration failed, so the stored token keeps the value from onNewToken.
        assertEquals("tok-1", store.lastPushToken)
    }

    @Test
    fun locationSyncFromSettingsSendsTheDevicesFix() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = shadowOf(context.getSystemService(LocationManager::class.java)!!)
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Simulates a GPS location with fixed longitude and accuracy, varying only latitude and
        // time.
        fun fix(lat: Double, time: Long) = manager.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = lat
                longitude = 14.4213
                accuracy = 9f
                this.time = time
            },
        )
        // An older fix from a minute back exists before the screen opens.
        fix(50.0, System.currentTimeMillis() - 60_000)
        signIn().autoSyncOnResume = false
        launch("hiroai://settings")
        waitForText("Odeslat polohu teď")
        // The start may already have sent the first fix; the button reports a newer one.
        fix(50.0875, System.currentTimeMillis())
        val sent = count("POST /mobile/devices/location")
        clickText("Odeslat polohu teď")
        waitForText("Poloha odeslána na server", timeoutMs = 30_000)
        // The check is "greater than" rather than an exact count because a send at start-up may
        // also land.
        assertTrue(count("POST /mobile/devices/location") > sent)
        // The stored latitude must be the newer fix's, within 1e-6.
        assertEquals(50.0875, SessionStore(context).lastLocationLat!!, 1e-6)
    }
}
