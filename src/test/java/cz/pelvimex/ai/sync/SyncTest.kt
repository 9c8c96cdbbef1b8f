/*
 * Exercises device sync end to end. Each test installs the in-memory device stores, grants the
 * sync permissions and reports no Wi-Fi. It then drives either the hub screen through Compose, or
 * DeviceSyncEngine, the worker and the media reader directly, against the test server. Results are
 * checked on screen, through a second signed-in client, and by reading the device stores back.
 * Tests that open the hub switch off the sync on resume, so any run seen on screen comes from a
 * click.
 */
package cz.pelvimex.ai.sync

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.CalendarContract
import android.provider.ContactsContract
import android.provider.MediaStore
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.device.MediaVaultReader
import cz.pelvimex.ai.testing.AppTest
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Job 16: the sync hub, DeviceSyncEngine, the message backup and the background sync. */
// A phone-sized screen, so every row of the short lists is composed.
@Config(qualifiers = "w411dp-h891dp")
class SyncTest : AppTest() {

    /**
     * Runs before each test. Wi-Fi starts off, so gallery photos wait unless a test turns it on.
     */
    @Before
    fun device() {
        DeviceStore.install()
        shadowOf(context as Application).grantPermissions(*SyncPermissions.allSyncPerms())
        wifi(false)
    }

    /**
     * Off gives capabilities with no transport at all; on adds only the Wi-Fi transport. Either
     * way they replace those of the active network.
     */
    private fun wifi(on: Boolean) {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        if (on) shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, caps)
    }

    /** Signed in, without the sync that MainActivity runs on resume, so the hub's runs are the only ones. */
    private fun openHub() {
        signIn().autoSyncOnResume = false
        launch("hiroai://sync")
    }

    /**
     * Reads data1 of every data row, so names, phone numbers and birthdays all appear in the list.
     */
    private fun contactNames() = DeviceStore.column(context, ContactsContract.Data.CONTENT_URI, "data1")

    @Test
    fun fullSyncFromHubSendsDeviceItemsOnceAndBringsServerItemsDown() {
        DeviceStore.addContact(context, "Alena Tichá", "+420 777 100 200")
        DeviceStore.addEvent(context, "Zubař", System.currentTimeMillis() + 86_400_000L)
        DeviceStore.addImage(context, "dovolena.png", byteArrayOf(1, 2, 3))
        openHub()
        // Before any click the photos row shows that they have never synced.
        waitForText("photos: never · 0 · Fotky se ukládají do trezoru na serveru")
        // Photos go only over Wi-Fi by default; the toggle also goes to the server.
        clickText("Fotky jen přes Wi-Fi")
        clickText("Plná synchronizace")
        waitForText("✓ Fotky: nahráno 1 z 1")
        waitForText("✓ Kontakty: odesláno 1 z 1")
        waitForText("✓ Kalendář: odesláno 1 z 1")
        waitForText("contacts: ok · 1 · Kontakty: odesláno 1 z 1")
        // The toggle's new value reached the server as a logged PUT.
        assertTrue("PUT /mobile/sync/preferences" in server.log)

        // A client of the same user, as another device, reads what the server now holds.
        val api = apiFor()
        assertTrue(api.getSyncContacts().toString().contains("Alena Tichá"))
        assertTrue(api.getSyncCalendarEvents().toString().contains("Zubař"))
        val vault = api.getVaultPhotos().toString()
        assertTrue(vault.contains("dovolena.png"))
        // Items seeded on the server came down into the device stores in the same full sync.
        assertTrue("Marie Dvořáková" in contactNames())
        assertTrue("Revize kotle" in DeviceStore.column(context, CalendarContract.Events.CONTENT_URI, "title"))
        assertTrue("zahrada.png" in DeviceStore.column(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_display_name"))

        // Nothing goes up twice, and what came down (or went up) is not written again.
        clickText("Plná synchronizace")
        // Only the number sent is checked on the second run, not the total.
        waitForText("✓ Kontakty: odesláno 0 z", substring = true)
        waitForText("✓ Fotky: nahráno 0 z", substring = true)
        waitForText("✓ Trezor: 0 nových", substring = true)
        // The vault listing is unchanged and each contact is stored once, so neither upload nor
        // download repeated.
        assertEquals(vault, api.getVaultPhotos().toString())
        assertEquals(1, contactNames().count { it == "Alena Tichá" })
        assertEquals(1, contactNames().count { it == "Marie Dvořáková" })
    }

    @Test
    fun duplicatesFoundByTheStandInAreMerged() {
        openHub()
        // The actions are off while the hub's first load runs.
        waitFor(30_000) {
            compose.onAllNodes(hasText("Najít duplicitní čísla") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        clickText("Najít duplicitní čísla")
        waitForText("Petr Novák · Petr Novák (práce)")
        clickText("Spojit")
        // The check runs again after the merge and finds nothing left.
        waitForText("Žádné duplicitní telefonní čísla v SENTRA agendě")
        // After the merge the second name is gone from the server while the email is still there.
        val contacts = apiFor().getSyncContacts().toString()
        assertFalse(contacts.contains("Petr Novák (práce)"))
        assertTrue(contacts.contains("novak@firma.example"))
    }

    @Test
    fun messageBackupWritesThreadFilesThatTheFilesScreenLists() {
        openHub()
        clickText("Zálohovat zprávy")
        waitForText("✓ Záloha zpráv: 2 vláken · 4 zpráv", substring = true)
        // Exactly two ingest posts, as many as the two threads reported.
        assertEquals(2, server.log.count { it == "POST /mobile/comms/ingest" })
        // The backup's files are read from the device tab of the Files screen in a fresh activity.
        scenario!!.close()
        launch("hiroai://files")
        clickText("Zařízení")
        waitForText("manifest.json")
        clickText("thread_t-nas.json")
        waitForText("Kdy naposledy proběhla záloha NAS?", substring = true)
    }

    @Test
    fun workerSyncsWhenSignedInAndDoesNothingWhenSignedOut() {
        DeviceStore.addContact(context, "Kontakt z pozadí", "+420 700 000 001")
        // Only requests logged after this point count, so earlier setup traffic is ignored.
        val before = server.log.size
        val out = runBlocking { TestListenableWorkerBuilder<DeviceSyncWorker>(context).build().doWork() }
        // Signed out, the worker still reports success but sends no sync request.
        assertEquals(ListenableWorker.Result.success(), out)
        assertTrue(server.log.drop(before).none { it.contains("/mobile/sync/") })

        signIn()
        val done = runBlocking { TestListenableWorkerBuilder<DeviceSyncWorker>(context).build().doWork() }
        assertEquals(ListenableWorker.Result.success(), done)
        assertTrue(apiFor().getSyncContacts().toString().contains("Kontakt z pozadí"))
    }

    @Test
    fun engineFollowsTheSwitchesWifiAndPermissions() {
        val store = signIn()
        // The lambda reads the store's token on each call.
        val api = MobileApi(server.origin) { store.sessionToken }
        DeviceStore.addContact(context, "Pravidla Kontakt", "+420 700 000 002")
        val picked = DeviceStore.addImage(context, "vybrana.png", byteArrayOf(7))

        // Switched off by the server: nothing runs.
        store.serverSyncEnabled = false
        // With the server switch off, the full sync returns no results at all.
        assertTrue(DeviceSyncEngine.runFullSync(context, api, store).isEmpty())
        // Contacts off: no contact result and nothing sent.
        store.contactsSyncEnabled = false
        // Contacts switched off give null rather than a failed result.
        assertNull(DeviceSyncEngine.syncContactsUpload(context, api, store, "dev-pravidla"))
        store.contactsSyncEnabled = true
        shadowOf(context as Application).denyPermissions(Manifest.permission.READ_CONTACTS)
        val denied = DeviceSyncEngine.syncContactsUpload(context, api, store, "dev-pravidla")!!
        // A denied permission yields a failed result with its message, and nothing is uploaded.
        assertEquals(false to "Chybí oprávnění ke kontaktům", denied.ok to denied.message)
        assertFalse(api.getSyncContacts().toString().contains("Pravidla Kontakt"))

        // Wi-Fi only: the gallery waits, a picked photo still goes, once.
        assertEquals("Fotky: čeká se na Wi-Fi", DeviceSyncEngine.syncPhotosUpload(context, api, store, "dev-pravidla").message)
        // Wi-Fi is still off from the setup: the gallery run waits, while an explicitly picked
        // photo uploads as 1 of 1.
        assertEquals("Fotky: nahráno 1 z 1", DeviceSyncEngine.syncPhotosUpload(context, api, store, "dev-pravidla", listOf(picked)).message)
        wifi(true)
        DeviceStore.addImage(context, "nova.png", byteArrayOf(8))
        // With Wi-Fi on the gallery holds two photos. The picked one is already uploaded, so only
        // the new one goes: 1 of 2.
        assertEquals("Fotky: nahráno 1 z 2", DeviceSyncEngine.syncPhotosUpload(context, api, store, "dev-pravidla").message)
        // Recent photos are capped without a LIMIT in the sort order, which Android 11+ rejects.
        assertEquals(1, MediaVaultReader.readRecent(context, limit = 1).size)
    }

    /** A screenshot has no taken date: the time it was added stands in, not 1970. */
    @Test
    fun pictureWithoutTakenDateKeepsTheTimeItWasAdded() {
        // date_added is in seconds, and no datetaken is stored for this picture.
        val added = 1_700_000_000L
        val uri = context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put("_display_name", "snimek.png"); put("mime_type", "image/png"); put("_size", 1); put("date_added", added) },
        )!!
        // The expected capture time is that second in the system zone with its offset; both the
        // recent list and the read by URI must give it.
        val expected = Instant.ofEpochSecond(added).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        assertEquals(expected, MediaVaultReader.readRecent(context, imagesOnly = true).single().capturedAt)
        assertEquals(expected, MediaVaultReader.readUris(context, listOf(uri)).single().capturedAt)
    }

    @Test
    fun theOldestExportedMarkersMakeRoomForNewOnes() {
        // 801 markers are exported, m800 first. That first one is dropped while the later 800 all
        // remain.
        val store = SessionStore(context)
        (800 downTo 0).forEach { store.markSyncMarkerExported("m$it") }
        assertFalse(store.isSyncMarkerExported("m800"))
        assertTrue((0..799).all { store.isSyncMarkerExported("m$it") })
    }
}
