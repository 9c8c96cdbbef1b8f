package cz.pelvimex.ai.files

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import cz.pelvimex.ai.testing.AppTest
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 37 and 38: Files (hub, generated, device backups) and Soubory against the stand-in's folders. */
// A phone-sized screen, so every row of the short lists is composed.
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class FilesTest : AppTest() {

    private val brain get() = File(server.tempRoot, "files/brain")

    private fun openFiles() {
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
        waitForText("Hub · brain")
        // Another root starts at its top, not in the folder of the previous one.
        clickText("📁 nakupy")
        waitForText("Hub · brain/nakupy")
        clickText("Hub new_hiro")
        waitForText("Hub · new_hiro")
        waitForText("📁 Hiro")
    }

    @Test
    fun generatedTabListsFilesAndShowsADetail() {
        openFiles()
        clickText("Vygenerované")
        clickText("Shrnutí schůzky o rozpočtu")
        waitForText("MIME: text/markdown")
        waitForText("- energie: 4 200 Kč", substring = true)
    }

    @Test
    fun souboryTellsOfAFailedListingInsteadOfFailing() {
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

    @Test
    fun souboryBrowsesUploadsDeletesAndOpens() {
        signIn().autoSyncOnResume = false
        launch("hiroai://settings")
        clickText("Createry, matky a přehledy v detailu")
        clickText("📁 dokumenty", substring = true)
        waitForText("smlouva-internet.txt", substring = true)
        clickText("brain")
        waitForText("README.md", substring = true)

        // Upload of a picked document into the current folder.
        val picked = File(context.cacheDir, "vyuctovani.txt").apply { writeText("Elektřina 1 200 Kč") }
        clickText("Nahrát")
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = requireNotNull(shadow.nextStartedActivityForResult)
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        }
        waitForText("vyuctovani.txt", substring = true)
        assertEquals("Elektřina 1 200 Kč", File(brain, "vyuctovani.txt").readText())

        // The "⋯" on the uploaded file's row. (The name dialogs of a new folder and a rename can't be
        // driven here: Robolectric keeps re-laying out a dialog with a text field in this screen.)
        val radek = compose.onNode(hasText("vyuctovani.txt", substring = true)).fetchSemanticsNode().boundsInRoot.center.y
        val menu = compose.onAllNodes(hasText("⋯")).fetchSemanticsNodes().withIndex().minBy { abs(it.value.boundsInRoot.center.y - radek) }.index
        compose.onAllNodes(hasText("⋯"))[menu].performClick()
        clickText("Smazat")
        compose.onAllNodes(hasText("Smazat") and hasClickAction()).onLast().performClick()
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            !File(brain, "vyuctovani.txt").exists()
        }
        assertTrue(File(brain, "README.md").exists())

        // Opening downloads the file and hands it to another app through the FileProvider.
        clickText("README.md", substring = true)
        var view: Intent? = null
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            scenario!!.onActivity { view = shadowOf(it).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) }
            view != null
        }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        assertEquals("content://${context.packageName}.fileprovider/downloads/README.md", view!!.data.toString())
        assertEquals("text/plain", view!!.type)
    }
}
