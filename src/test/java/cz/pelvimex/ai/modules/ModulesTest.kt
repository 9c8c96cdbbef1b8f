package cz.pelvimex.ai.modules

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cz.pelvimex.ai.R
import cz.pelvimex.ai.testing.AppTest
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs 41-43: Learning and Učení, Wellness, Fleet against the stand-in's data. */
@Config(qualifiers = "w411dp-h2000dp")
class ModulesTest : AppTest() {

    /**
     * Searches the unmerged tree, so text inside merged rows also matches; true when any node
     * shows the text.
     */
    private fun shown(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Signs in as the given user (admin by default) and switches autoSyncOnResume off on the
     * returned store before the activity launches.
     */
    private fun open(link: String, user: String = "admin") {
        signIn(user).autoSyncOnResume = false
        launch(link)
    }

    @Test
    fun learningShowsTheOverviewRunsResearchAndUploadsDatasetImages() {
        open("hiroai://learning")
        waitForText("Přehled učení")
        waitForText("Fotovoltaika a baterie")
        waitForText("Daňové přiznání")
        clickText("Autonomous research now")
        // The start message carries the count of topics and the first topic from the server's
        // reply.
        waitForText("Výzkum spuštěn: 2 témat, první Fotovoltaika a baterie")
        waitForText("Výzkum běží")
        clickText("Run online learning algorithm")
        waitForText("Online učení proběhlo nad 3 položkami")

        // Two images picked in the gallery go to the dataset and wait for review.
        val uris = listOf("a.png", "b.png").map { Uri.parse("content://galerie.test/obrazky/$it") }
        // Each URI is registered in the shadow content resolver with its own string as content, so
        // the app can open a stream for it.
        uris.forEach { shadowOf(context.contentResolver).registerInputStream(it, ByteArrayInputStream(it.toString().toByteArray())) }
        // Uploads counted before picking, so the later assertion counts only this test's uploads.
        val uploads = synchronized(server.log) { server.log.count { it == "POST /mobile/learning/dataset/images" } }
        clickText("Nahrát obrázky")
        // No gallery runs here: the test takes the intent the app started for a result and answers
        // it as a multi-select picker would.
        scenario!!.onActivity { activity ->
            val picker = shadowOf(activity).nextStartedActivityForResult
            val result = Intent().apply {
                // Both URIs go into one ClipData, the first as its initial item and the second
                // added after it.
                clipData = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])) }
            }
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result)
        }
        waitForText("Nahráno 2 obrázků do datasetu")
        waitForText("Dataset: a.png")
        waitForText("Dataset: b.png")
        // One POST per image: two images raise the count by exactly two.
        assertEquals(uploads + 2, synchronized(server.log) { server.log.count { it == "POST /mobile/learning/dataset/images" } })
    }

    @Test
    fun uceniShowsWhatItKnowsAndAcceptsAClarification() {
        open("hiroai://settings")
        clickText("Učení v detailu")
        waitForText("• poučky v učebnici: 128")
        clickText("▸ Tepelné čerpadlo v praxi")
        waitForText("Co si odnést: Servis jednou ročně; topná křivka podle venkovní teploty.")
        // An empty clarification is refused by the server, and its reason is shown.
        clickText("Zadat")
        // The empty clarification is still sent, and the server's reason for refusing it is shown
        // after "Chyba:".
        waitForText("Chyba: Prázdné upřesnění")
        compose.onNode(hasSetTextAction()).performTextInput("Jak často měnit filtr?")
        clickText("Zadat")
        waitForText("Zadáno.")
        // Reopened, the video's notes hold the clarification.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        clickText("Učení v detailu")
        clickText("▸ Tepelné čerpadlo v praxi")
        waitForText("Upřesnění: Jak často měnit filtr?")
    }

    @Test
    fun wellnessExerciseDoneAndMedicationTakenShowOnReload() {
        // Signs in as a non-admin user, whose wellness data holds the walk, the streak and the
        // medications checked below.
        open("hiroai://wellness", user = "jana")
        waitForText("Protažení zad")
        waitForText("Série 3 dní")
        // The walk's toggle has no text of its own, so it is found as a sibling of the walk's
        // label.
        val walk = compose.onNode(isToggleable() and hasAnySibling(hasText("Chůze 30 minut")), useUnmergedTree = true)
        walk.assertIsOff()
        walk.performClick()
        waitForText("Chůze 30 minut: splněno")
        walk.assertIsOn()
        waitForText("Série 1 dní")
        compose.onNode(hasClickAction() and hasText(context.getString(R.string.wellness_taken)) and hasAnySibling(hasText("Vitamín D")))
            .performClick()
        waitForText("Vitamín D užito")
        // A taken medication leaves the list; the wait allows up to five seconds for it to go.
        compose.waitUntil(5_000) { !shown("Vitamín D") }

        // A new start reads both back from the stand-in.
        scenario!!.close()
        launch("hiroai://wellness")
        waitForText("Hořčík")
        compose.onNode(isToggleable() and hasAnySibling(hasText("Chůze 30 minut")), useUnmergedTree = true).assertIsOn()
        // The medication taken before the relaunch stays off the list after the reload.
        assertEquals(false, shown("Vitamín D"))
    }

    @Test
    fun fleetListsEdgeServersAndSyncs() {
        open("hiroai://fleet")
        waitForText("Garáž")
        waitForText("Dílna")
        waitForText("2/3")
        // Before syncing, all three edge servers show no auth and zero cameras.
        assertEquals(3, compose.onAllNodes(hasText("Auth: — · Kamery: 0")).fetchSemanticsNodes().size)
        clickText("Synchronizovat edge servery")
        // Only two of the three servers answer the sync, as the message counts.
        waitForText("Synchronizováno 2 z 3 edge serverů")
        waitForText("Auth: OK · Kamery: 3")
        waitForText("Auth: OK · Kamery: 2")
        // The offline edge server did not answer the sync.
        waitForText("Auth: — · Kamery: 0")
    }
}
