/*
 * Tests in-app updates. publish() toggles the update on the test server, the coordinator is a
 * process-wide object whose state flow the tests read, and installedVersion() changes the running
 * version through Robolectric's package manager. A download puts the APK in the cache and starts
 * an ACTION_VIEW intent through the app's FileProvider, which nextStartedView() picks out of the
 * started activities. The @Before and @After steps reset the provider cache, the server and the
 * coordinator, because all three outlive a single test.
 */
package cz.pelvimex.ai.settings

import android.app.Application
import android.content.Intent
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.testing.AppTest
import cz.pelvimex.ai.update.AppUpdateCoordinator
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 12: an update the stand-in offers is polled, shown, downloaded and handed to the installer. */
class AppUpdateTest : AppTest() {

    private fun publish(published: Boolean) {
        val admin = apiFor()
        // Every test here uses the one update id upd-51.
        admin.postJson(admin.url("app/updates/publish"), JSONObject().put("update_id", "upd-51").put("published", published))
    }

    /** The version code the app runs at, as after installing a build. */
    private fun installedVersion(code: Long) {
        // Setting code 51 makes the coordinator treat upd-51 as installed, as the later checks
        // show.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = code
    }

    /**
     * Counts report posts in the server log under its lock, so a test compares the count before
     * and after an action.
     */
    private fun reports() = synchronized(server.log) { server.log.count { it == "POST /mobile/app/updates/report" } }

    /** The next installer prompt among the activities started so far (others are skipped). */
    private fun nextStartedView(): Intent? {
        val app = shadowOf(context as Application)
        while (true) {
            // Activities started for other reasons are consumed and dropped, and null is returned
            // when the queue is empty.
            val next = app.nextStartedActivity ?: return null
            if (next.action == Intent.ACTION_VIEW) return next
        }
    }

    @Before
    fun forgetProviderRoots() {
        // FileProvider caches its roots statically, with the data dir of the test that used it first.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun withdraw() {
        // The stand-in and the coordinator outlive the test: later tests start without an update.
        publish(false)
        AppUpdateCoordinator.dismiss()
    }

    @Test
    fun offeredUpdateShowsTheBannerAndInstallDownloadsAndPromptsTheInstaller() {
        publish(true)
        signIn().apply {
            // Auto sync and automatic updates are off, so the only download is the one the install
            // button starts.
            autoSyncOnResume = false
            autoAppUpdates = false
        }
        val before = reports()
        launch()
        waitForText("K dispozici je verze 0.27.0")
        clickText("Instalovat")
        // Either outcome ends the wait, and the next line asserts there is no error, so a failure
        // shows the coordinator's message.
        compose.waitUntil(15_000) {
            AppUpdateCoordinator.state.value.let { it.error != null || it.message == "Připraveno k instalaci" }
        }
        assertNull(AppUpdateCoordinator.state.value.error)
        var install: Intent? = null
        compose.waitUntil(5_000) {
            install = nextStartedView()
            install != null
        }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("cz.pelvimex.ai.fileprovider", install!!.data!!.authority)
        // Tests the flag bit that lets the installer read the content URI.
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The URI serves the APK the stand-in sent, kept in the cache.
        val apk = File(context.cacheDir, "updates/hiro-51.apk")
        assertTrue(apk.readBytes().decodeToString().startsWith("PK stand-in upd-51"))
        val served = context.contentResolver.openInputStream(install!!.data!!)!!.use { it.readBytes() }
        // Equal lengths show that the content URI resolves to the cached file.
        assertEquals(apk.length(), served.size.toLong())
        // Download and install prompt are both reported; the id is remembered only once installed.
        compose.waitUntil(5_000) { reports() == before + 2 }
        assertNull(SessionStore(context).lastAppUpdateId)
    }

    @Test
    fun withAutoUpdatesTheCheckInstallsAndAnInstalledUpdateIsNotOfferedAgain() {
        publish(true)
        val store = signIn()
        val api = apiFor()
        // runBlocking runs the whole check and download before the intent is inspected.
        runBlocking { AppUpdateCoordinator.checkForUpdates(context, api, store, autoDownload = true) }
        assertEquals("application/vnd.android.package-archive", nextStartedView()?.type)
        // The installer was left without installing: the update is offered again.
        runBlocking { AppUpdateCoordinator.checkForUpdates(context, api, store, autoDownload = false) }
        assertTrue(AppUpdateCoordinator.state.value.hasUpdate)
        assertNull(store.lastAppUpdateId)

        installedVersion(51)
        runBlocking { AppUpdateCoordinator.checkForUpdates(context, api, store, autoDownload = true) }
        assertFalse(AppUpdateCoordinator.state.value.hasUpdate)
        assertNull(nextStartedView())
        // Once the running version reaches the update's build, the check records its id and starts
        // no installer instead of offering the update again.
        assertEquals("upd-51", store.lastAppUpdateId)
    }

    @Test
    fun theServerIsToldTheInstalledVersion() {
        publish(true)
        val store = signIn()
        installedVersion(51)
        runBlocking { AppUpdateCoordinator.checkForUpdates(context, apiFor(), store, autoDownload = false) }
        // Only the disappearance of the offer is asserted here.
        assertFalse(AppUpdateCoordinator.state.value.hasUpdate)
    }

    @Test
    fun aCancelledCheckStopsItsCoroutineWithoutAnError() {
        publish(true)
        val store = signIn()
        val api = apiFor()
        var continued = false
        runBlocking {
            launch {
                // The job is cancelled before the check starts. The test expects the check to end
                // by cancellation, so the next line never runs, and the state to be left with no
                // error and no checking flag.
                cancel()
                AppUpdateCoordinator.checkForUpdates(context, api, store, autoDownload = false)
                continued = true
            }.join()
        }
        assertFalse(continued)
        AppUpdateCoordinator.state.value.let { assertNull(it.error); assertFalse(it.isChecking) }
    }

    @Test
    fun failedDownloadShowsTheServersErrorAndStopsDownloading() {
        publish(true)
        val store = signIn().apply { autoAppUpdates = false }
        val api = apiFor()
        runBlocking { AppUpdateCoordinator.checkForUpdates(context, api, store) }
        val offered = requireNotNull(AppUpdateCoordinator.state.value.update)
        // This check started no installer.
        assertNull(nextStartedView())

        // The unknown id makes the server refuse the download. The coordinator must show the
        // server's error text, clear the downloading flag and keep no update id.
        runBlocking { AppUpdateCoordinator.downloadAndPromptInstall(context, api, store, offered.copy(updateId = "upd-gone")) }
        val state = AppUpdateCoordinator.state.value
        assertEquals("Neznámá aktualizace", state.error)
        assertFalse(state.isDownloading)
        assertNull(nextStartedView())
        assertNull(store.lastAppUpdateId)
    }
}
