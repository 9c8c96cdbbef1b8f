package cz.pelvimex.ai.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.testing.AppTest
import cz.pelvimex.ai.ui.files.FilesViewModel
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.job
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 37 and 38: Files (hub, generated, device backups) and Soubory against the stand-in's folders. */
// A phone-sized screen, so every row of the short lists is composed.
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class FilesTest : AppTest() {

    /**
     * A getter, so the path is built from server.tempRoot at each use; this folder is the one
     * shown as "Hub · brain".
     */
    private val brain get() = File(server.tempRoot, "files/brain")

    private fun openFiles() {
        // signIn returns the session store, on which sync on resume is switched off before the
        // deep link opens Files.
        signIn().autoSyncOnResume = false
        launch("hiroai://files")
    }

    @Test
    fun filesShowsRootsOpensAFolderGoesUpAndPreviewsText() {
        openFiles()
        waitForText("Hub new_hiro")
        clickText("📁 nakupy")
        waitForText("Hub · brain/nakupy")
        clickText("seznam.txt")
        waitForText("mléko", substring = true)
        clickText("Zpět")
        clickText("↑ Nahoru")
        // Going up from brain/nakupy lands on the brain root again.
        waitForText("Hub · brain")
        // Another root starts at its top, not in the folder of the previous one.
        clickText("📁 nakupy")
        waitForText("Hub · brain/nakupy")
        clickText("Hub new_hiro")
        waitForText("Hub · new_hiro")
        waitForText("📁 Hiro")
    }

    /** A folder left while its listing was on its way: the folder opened after it keeps its own entries. */
    @Test
    fun slowerListingOfAFolderLeftGivesWay() {
        val store = signIn()
        // The view model is built directly, with an API on the store's origin and a token lambda
        // that reads the store; load() starts the hub listing.
        val vm = FilesViewModel(MobileApi(store.apiOrigin) { store.sessionToken }, context) {}.apply { load() }
        // The root listing must be in first, because nakupy and dokumenty are picked from its
        // entries.
        waitOnMain { !vm.isLoading && vm.hubEntries.isNotEmpty() }
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // beforeAnswer runs on the server before each reply: the nakupy listing signals held, then
        // blocks for up to 30 s until release, keeping that answer in flight.
        server.beforeAnswer = {
            if (it.startsWith("GET /mobile/files/hub/list") && it.endsWith("path=nakupy")) {
                held.countDown()
                release.await(30, TimeUnit.SECONDS)
            }
        }
        val (nakupy, dokumenty) = listOf("nakupy", "dokumenty").map { name -> vm.hubEntries.first { it.name == name } }
        vm.openHubEntry(nakupy)
        // Waiting for held pins the order, so nakupy's request has reached the server before
        // dokumenty is opened.
        waitOnMain { held.count == 0L }
        vm.openHubEntry(dokumenty)
        // dokumenty's listing arrives and shows while nakupy's is still held.
        waitOnMain { vm.hubEntries.any { it.name == "smlouva-internet.txt" } }
        release.countDown()
        // After release, every child of viewModelScope has to finish, so the late nakupy answer
        // has been handled before the asserts.
        waitOnMain { vm.viewModelScope.coroutineContext.job.children.all { it.isCompleted } }
        // The breadcrumb and entries still belong to dokumenty, so the late answer for nakupy
        // changed nothing.
        assertEquals("brain/dokumenty", vm.hubBreadcrumb)
        assertEquals(listOf("smlouva-internet.txt"), vm.hubEntries.map { it.name })
    }

    @Test
    fun generatedTabListsFilesAndShowsADetail() {
        openFiles()
        clickText("Vygenerované")
        clickText("Shrnutí schůzky o rozpočtu")
        // The detail shows the MIME type and then the file's markdown content.
        waitForText("MIME: text/markdown")
        waitForText("- energie: 4 200 Kč", substring = true)
    }

    @Test
    fun souboryTellsOfAFailedListingInsteadOfFailing() {
        // The folder is made straight on the server's disk so that the listing shows it.
        File(brain, "docasna").mkdirs()
        signIn().autoSyncOnResume = false
        launch("hiroai://settings")
        clickText("Createry, matky a přehledy v detailu")
        waitForText("📁 docasna", substring = true)
        // Gone on the server meanwhile: the listing answers 404 and the screen says so.
        File(brain, "docasna").deleteRecursively()
        clickText("📁 docasna", substring = true)
        waitForText("Výpis se nenačetl — server neodpověděl.")
    }

    /** Opens the "⋯" menu on the row of the file [name] and picks [action]. */
    private fun menuOf(name: String, action: String) {
        // The vertical centre of the file's row locates it, because every row has its own "⋯" with
        // the same text.
        val row = compose.onNode(hasText("📄 $name", substring = true)).fetchSemanticsNode().boundsInRoot.center.y
        // The index of the "⋯" whose centre lies nearest to that row is the row's own menu.
        val menu = compose.onAllNodes(hasText("⋯")).fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - row) }.index
        compose.onAllNodes(hasText("⋯"))[menu].performClick()
        clickText(action)
    }

    // Robolectric's default width: on a wider screen it re-lays out a dialog with a text field without end.
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun souboryBrowsesUploadsCreatesRenamesDeletesAndOpens() {
        signIn().autoSyncOnResume = false
        launch("hiroai://settings")
        clickText("Createry, matky a přehledy v detailu")
        clickText("📁 dokumenty", substring = true)
        waitForText("smlouva-internet.txt", substring = true)
        clickText("brain")
        waitForText("README.md", substring = true)

        clickText("Nová složka")
        // The new-folder dialog has the only text field on screen.
        compose.onNode(hasSetTextAction()).performTextInput("archiv")
        clickText("Vytvořit")
        waitForText("📁 archiv", substring = true)
        assertTrue(File(brain, "archiv").isDirectory)

        // Upload of a picked document into the current folder.
        val picked = File(context.cacheDir, "vyuctovani.txt").apply { writeText("Elektřina 1 200 Kč") }
        clickText("Nahrát")
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // Robolectric records the picker launch instead of starting it; the test checks it is
            // ACTION_OPEN_DOCUMENT.
            val request = requireNotNull(shadow.nextStartedActivityForResult)
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        waitForText("📄 vyuctovani.txt", substring = true)
        // The upload landed in the current folder, brain, with its text intact.
        assertEquals("Elektřina 1 200 Kč", File(brain, "vyuctovani.txt").readText())

        menuOf("vyuctovani.txt", "Přejmenovat")
        compose.onNode(hasSetTextAction()).performTextReplacement("elektrina.txt")
        // "Přejmenovat" shows in both the menu and the dialog; the last clickable node with that
        // text is taken as the dialog's confirm button.
        compose.onAllNodes(hasText("Přejmenovat") and hasClickAction()).onLast().performClick()
        // The rename finishes in the background, so the disk is polled for up to 10 s.
        waitFor(10_000) {
            File(brain, "elektrina.txt").isFile
        }
        waitForText("📄 elektrina.txt", substring = true)
        assertFalse(File(brain, "vyuctovani.txt").exists())

        menuOf("elektrina.txt", "Smazat")
        compose.onAllNodes(hasText("Smazat") and hasClickAction()).onLast().performClick()
        waitFor(10_000) {
            !File(brain, "elektrina.txt").exists()
        }
        // Deleting elektrina.txt left the other files of the folder in place.
        assertTrue(File(brain, "README.md").exists())

        // Opening downloads the file and hands it to another app through the FileProvider.
        clickText("README.md", substring = true)
        var view: Intent? = null
        waitFor(10_000) {
            // The started activity is polled until one exists, and the view intent wrapped in its
            // EXTRA_INTENT is read out.
            scenario!!.onActivity { view = shadowOf(it).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) }
            view != null
        }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        // The shared URI uses the authority packageName.fileprovider and the path
        // downloads/README.md, and the type is text/plain.
        assertEquals("content://${context.packageName}.fileprovider/downloads/README.md", view!!.data.toString())
        assertEquals("text/plain", view!!.type)
    }
}
