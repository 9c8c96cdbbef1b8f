/*
 * Tests the organizer screen: events by day and in the month grid, creating, editing and deleting
 * an event, a day chosen by link, and meeting recording with its microphone permission.
 * ZapisujiciRekorder is installed through @Config, so a recorder's stop leaves audio in its output
 * file for the app to upload. Checks read the server's stored events and its request log. Lists
 * may hold their items off screen, so scrollTo scrolls every scrollable list until the text is
 * composed before waiting for it.
 */
package cz.pelvimex.ai.organizer

import android.Manifest
import android.app.Application
import android.media.MediaRecorder
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import cz.pelvimex.ai.testing.AppTest
import java.io.File
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** A recorder that, like a device's, leaves audio in its output file when stopped. */
@Implements(MediaRecorder::class)
class ZapisujiciRekorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
        super.stop()
        // After the shadow's own stop, writes 24,000 bytes to the output path if one was set; the
        // meeting test finds that size again in the minutes.
        outputPath?.let { File(it).writeBytes(ByteArray(24_000) { i -> (i % 251).toByte() }) }
    }
}

@Config(shadows = [ZapisujiciRekorder::class])
class OrganizerTest : AppTest() {

    /**
     * Finds an event by exact title, reading the server's list under its lock.
     */
    private fun event(title: String): JSONObject? =
        synchronized(server.organizerEvents) { server.organizerEvents.firstOrNull { it.optString("title") == title } }

    /** Scrolls the organizer's list until [text] is composed, then waits for it. */
    private fun scrollTo(text: String, substring: Boolean = false) {
        // Several scrollable nodes may exist; performScrollToNode throws when the target is not in
        // that list, runCatching absorbs it, and the wait repeats until one list succeeds or 20
        // seconds pass.
        compose.waitUntil(20_000) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            (0 until lists.fetchSemanticsNodes().size).any { i ->
                runCatching { lists[i].performScrollToNode(hasText(text, substring)) }.isSuccess
            }
        }
        waitForText(text, substring)
    }

    private fun field(label: String): SemanticsNodeInteraction {
        // Dialog fields are composed after the dialog opens, so the wait comes first; hasText
        // matches a field by its label.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction() and hasText(label)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(hasSetTextAction() and hasText(label))
    }

    private fun openOrganizer(link: String = "hiroai://organizer") {
        signIn()
        launch(link)
        waitForText("Organizer")
    }

    @Test
    fun organizerShowsEventsByDayAndInTheMonthGrid() {
        openOrganizer()
        // Today's seed event is in the selected day (today) of the month calendar...
        val mesic = LocalDate.now().month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.forLanguageTag("cs"))
        scrollTo("$mesic ${LocalDate.now().year}")
        // Substring match finds the selected day's event-count line, whatever its number.
        scrollTo("událost(i)", substring = true)
        scrollTo("Rodinná porada")
        // ...and the upcoming days list the stand-in's events under their day cards.
        scrollTo("Zítra")
        scrollTo("Zubař")
        scrollTo("Odvoz tříděného odpadu")
    }

    @Test
    fun createValidateEditAndDeleteAnEvent() {
        openOrganizer()
        val title = "Schůzka ${UUID.randomUUID().toString().take(6)}"
        // Two days ahead at 10:00, written in the ISO local form the start field takes.
        val start = LocalDate.now().plusDays(2).toString() + "T10:00:00"

        clickText("+ Událost")
        waitForText("Nová událost")
        // An empty title is refused before anything is sent.
        clickText("Uložit")
        waitForText("Vyplňte název a začátek")
        // No POST was logged: an empty title is refused in the app before any request.
        assertTrue(server.log.none { it == "POST /mobile/organizer/events" })

        field("Název").performTextInput(title)
        field("Začátek (ISO)").performTextInput(start)
        field("Místo").performTextInput("Kancelář")
        clickText("Uložit")
        waitForText("Událost uložena")
        // The server stores start_at exactly as typed.
        assertEquals(start, event(title)?.optString("start_at"))
        assertEquals("Kancelář", event(title)?.optString("location"))
        scrollTo(title)

        // Editing changes the same event on the server.
        clickText(title)
        waitForText("Upravit událost")
        field("Název").performTextReplacement("$title upravená")
        // Replacing with an empty string clears the place field.
        field("Místo").performTextReplacement("")
        clickText("Uložit")
        compose.waitUntil(10_000) { event("$title upravená") != null }
        // The old title is gone, so the same event was renamed rather than a second one added.
        assertNull(event(title))
        val upravena = requireNotNull(event("$title upravená"))
        // A cleared field is removed, not stored as "null".
        assertTrue(!upravena.has("location"))
        scrollTo("$title upravená")

        clickText("$title upravená")
        clickText("Smazat")
        // Deleting removes the event on the server first, then its row from the screen.
        compose.waitUntil(10_000) { event("$title upravená") == null }
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText("$title upravená"), useUnmergedTree = true).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test
    fun dayFromALinkIsSelectedInTheCalendar() {
        // Nine days ahead is past the upcoming days, so its event shows only as the selected day's.
        val den = LocalDate.now().plusDays(9)
        // LocalDate.toString gives the ISO date that the day parameter carries.
        openOrganizer("hiroai://organizer?day=$den")
        waitForText("Vybraný den: $den")
        val mesic = den.month.getDisplayName(TextStyle.FULL_STANDALONE, Locale.forLanguageTag("cs"))
        scrollTo("$mesic ${den.year}")
        scrollTo("Servis auta")
    }

    @Test
    fun meetingRecordingYieldsMinutesAndShortOnesAreNotSent() {
        // The permission is granted before opening, so recording starts without a request.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openOrganizer()
        waitForText("Schůzka se zápisem")

        // Under two seconds nothing is uploaded.
        clickText("Nahrávat schůzku")
        // Stopped right after starting, so the recording is under two seconds and is not uploaded.
        clickText("Zastavit a zpracovat")
        waitForText("Nahrávka byla kratší než dvě vteřiny", substring = true)
        assertTrue(server.log.none { it == "POST /mobile/poznamky/schuzka" })

        clickText("Nahrávat schůzku")
        waitForText("● nahrávám")
        // 2.2 seconds passes the two-second minimum.
        Thread.sleep(2_200)
        clickText("Zastavit a zpracovat")
        // Upload and processing get a 20-second wait.
        waitForText("Hotovo — zápis i s body a úkoly je v poznámkách.", timeoutMs = 20_000)
        // 24,000 bytes is exactly the size ZapisujiciRekorder wrote on stop.
        waitForText("Záznam schůzky: 24000 bajtů", substring = true)
        // The minutes were saved as a note the notes screen lists.
        val poznamky = apiFor().poznamkySeznam("").getJSONArray("poznamky")
        assertTrue((0 until poznamky.length()).any { poznamky.getJSONObject(it).optString("text").contains("24000 bajtů") })
    }

    @Test
    fun meetingAsksForTheMicrophoneFirst() {
        openOrganizer()
        // No permission is granted in this test, so the click leads to a permission request.
        clickText("Nahrávat schůzku")
        // Nothing records until the permission is granted.
        val zadost = shadowOf(requireNotNull(activity())).lastRequestedPermission
        // Exactly one permission, the microphone, is requested.
        assertEquals(Manifest.permission.RECORD_AUDIO, zadost?.requestedPermissions?.single())
        // The button keeps its label: no recording started.
        waitForText("Nahrávat schůzku")
    }

    private fun activity(): android.app.Activity? {
        var a: android.app.Activity? = null
        // ActivityScenario.onActivity runs the action on the main thread and waits for it, so a is
        // set before it is returned.
        scenario?.onActivity { a = it }
        return a
    }
}
