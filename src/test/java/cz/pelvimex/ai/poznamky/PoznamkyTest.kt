/*
 * Exercises the notes screen against the test server: folder filtering, the long-press menu's note
 * lifecycle, the AI text fix, dictation and sharing. jmeno() adds a random suffix so that titles
 * from earlier runs never collide. poznamka() looks up a note by exact title in a given user's
 * list on the server, returning null when it is absent. Most steps act through the UI and then
 * poll the server, because saves reach it asynchronously.
 */
package cz.pelvimex.ai.poznamky

import android.Manifest
import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import cz.pelvimex.ai.testing.AppTest
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PoznamkyTest : AppTest() {

    /**
     * Appends the first six characters of a random UUID, for example "Deník 3f9a1c".
     */
    private fun jmeno(zaklad: String) = "$zaklad ${UUID.randomUUID().toString().take(6)}"

    /** The user's notes on the stand-in, by title. */
    private fun poznamka(nazev: String, user: String = "admin"): JSONObject? {
        // Passes an empty query and returns the first note whose title matches exactly. If two
        // notes shared a title, only the first would be seen.
        val pole = apiFor(user).poznamkySeznam("").getJSONArray("poznamky")
        return (0 until pole.length()).map { pole.getJSONObject(it) }.firstOrNull { it.optString("nazev") == nazev }
    }

    private fun openNotes(user: String = "admin") {
        signIn(user)
        launch()
        clickText("Poznámky")
        // Waiting for the shared-notes tab confirms that the notes screen has loaded before a test
        // clicks anything.
        waitForText("Sdílené se mnou")
    }

    private fun field(label: String): SemanticsNodeInteraction {
        // The field is matched by a text-input action plus its label or content. Waiting first
        // avoids onNode failing while the screen is still composing.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(hasSetTextAction() and hasText(label))
    }

    private fun longPress(text: String) {
        waitForText(text)
        // Requiring a click action picks the list row rather than another node showing the same
        // text.
        compose.onNode(hasText(text) and hasClickAction()).performTouchInput { longClick() }
        compose.waitForIdle()
    }

    @Test
    fun notesOpenWithFoldersAndReadMarkdown() {
        openNotes()
        waitForText("Nápady na dovolenou")
        // A folder chip narrows the list to that folder.
        clickText("📁 Domácnost")
        waitForText("📂 Domácnost")
        waitForText("Nákupní seznam")
        // The note from another folder must disappear, which shows that the chip filters the list
        // rather than only adding a header.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Nápady na dovolenou")).fetchSemanticsNodes().isEmpty() }
        // A note opens read-only, its Markdown rendered.
        clickText("Nákupní seznam")
        waitForText("Nákup")
        waitForText("káva")
        waitForText("Upravit")
    }

    @Test
    fun noteIsCreatedEditedRenamedMovedDuplicatedAndDeleted() {
        val nazev = jmeno("Deník")
        openNotes()
        clickText("+ Nová")
        // The new note opens in edit mode; saving needs a change first.
        field("Název").performTextReplacement(nazev)
        field("Poznámka").performTextInput("První řádek")
        clickText("Uložit")
        // The server copy is polled until the save has landed.
        compose.waitUntil(10_000) { poznamka(nazev)?.optString("text") == "První řádek" }

        clickText("←")
        longPress(nazev)
        clickText("Přejmenovat")
        val novy = "$nazev B"
        compose.onNode(hasSetTextAction()).performTextReplacement(novy)
        clickText("Uložit")
        compose.waitUntil(10_000) { poznamka(novy) != null }
        // After the rename, the old title must no longer exist on the server.
        assertNull(poznamka(nazev))

        longPress(novy)
        clickText("Přesunout do složky")
        clickText("Práce")
        // Once the move went through (its dialog closes), the folder's own listing holds the note;
        // the copy is made from that listing.
        waitFor(10_000) { compose.onAllNodes(hasText("Přesunout „$novy“")).fetchSemanticsNodes().isEmpty() }
        clickText("📁 Práce")
        fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().size
        // Exactly one row for the note and none from another folder shows that the folder's own
        // listing is active.
        waitFor(10_000) { shown(novy) == 1 && shown("Nápady na dovolenou") == 0 }
        // "s-2" is the folder id the server holds for the chosen folder.
        assertEquals("s-2", poznamka(novy)?.optString("slozka"))

        longPress(novy)
        clickText("Duplikovat")
        // The copy keeps the text and the folder.
        compose.waitUntil(10_000) { poznamka("$novy (kopie)") != null }
        assertEquals("První řádek", poznamka("$novy (kopie)")?.optString("text"))
        assertEquals("s-2", poznamka("$novy (kopie)")?.optString("slozka"))

        longPress(novy)
        clickText("Smazat")
        // Deleting the original leaves the copy in place; only the original's absence is checked,
        // first on the server and then on screen.
        compose.waitUntil(10_000) { poznamka(novy) == null }
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(novy)).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun newFolderAppears() {
        val slozka = jmeno("Zahrada")
        openNotes()
        // The bare folder chip opens the new-folder dialog.
        clickText("📁")
        waitForText("Nová složka")
        compose.onNode(hasSetTextAction()).performTextInput(slozka)
        clickText("Uložit")
        waitForText("📁 $slozka")
    }

    @Test
    fun aiFixReplacesTheTextAndTheOriginalCanBeRestored() {
        val nazev = jmeno("Oprava")
        // The note is created through the API with a double space and no capital letter, so the
        // fix makes visible changes.
        apiFor().poznamkaVytvor(nazev, "dnes  jsem byl venku", "")
        openNotes()
        clickText(nazev)
        clickText("Opravit")
        waitForText("Dnes jsem byl venku.")
        waitForText("Hotovo. Původní text je pod „Syrový diktát“.")
        // The fix is only local until saved.
        assertEquals("dnes  jsem byl venku", poznamka(nazev)?.optString("text"))
        clickText("Syrový diktát")
        // Choosing the raw dictation and applying it puts the original text back into the editor.
        clickText("Použít")
        waitForText("dnes  jsem byl venku")
        val id = requireNotNull(poznamka(nazev)).optString("id")
        clickText("Uložit")
        // The text does not change, so a PUT to this note's id in the server log is what shows the
        // save ran.
        compose.waitUntil(10_000) { "PUT /mobile/poznamky/$id" in server.log }
        assertEquals("dnes  jsem byl venku", poznamka(nazev)?.optString("text"))
    }

    @Test
    fun dictationAppendsTheTranscript() {
        // Recording needs the microphone permission, granted on the Robolectric application.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val nazev = jmeno("Diktát")
        apiFor().poznamkaVytvor(nazev, "Začátek", "")
        openNotes()
        clickText(nazev)
        clickText("Diktovat")
        // A second of speech or more, by the recorder's own count.
        waitFor(10_000) { screenTexts().any { it.startsWith("Diktuji ") && it != "Diktuji 0 s" } }
        clickText("Zastavit")
        waitForText("Nadiktováno", substring = true)
        waitForText("Začátek")
        clickText("Uložit")
        compose.waitUntil(10_000) {
            // The transcript must follow the existing text after a blank line and end with the
            // note about seconds of audio.
            poznamka(nazev)?.optString("text").orEmpty().let { it.startsWith("Začátek\n\nNadiktováno") && it.endsWith("s zvuku.") }
        }
    }

    @Test
    fun sharedNoteReachesTheOtherUserAndOdeslatMakesACalendarTask() {
        val nazev = jmeno("Nákup na chatu")
        apiFor().poznamkaVytvor(nazev, "Dřevo a sirky", "")
        openNotes()
        longPress(nazev)
        clickText("Sdílet / úkol")
        waitForText("Jana")
        // The only toggle on the share dialog is the recipient's checkbox.
        compose.onNode(isToggleable()).performClick()
        clickText("Odeslat")
        waitForText("Do kalendáře: Jana", substring = true)
        // The organizer event list is shared with the server's thread, so it is read under its
        // lock.
        val ukol = synchronized(server.organizerEvents) { server.organizerEvents.firstOrNull { it.optString("title") == nazev } }
        // "u2" is the server's id for the recipient.
        assertEquals("u2", ukol?.optString("assigned_to"))

        // The first user's activity is closed before signing in as the other user.
        scenario?.close()
        openNotes("jana")
        clickText("Sdílené se mnou")
        waitForText(nazev)
        // The shared note shows in the recipient's shared view but is not among that user's own
        // notes.
        assertTrue(poznamka(nazev, "jana") == null)
    }
}
