package cz.pelvimex.ai.content

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import cz.pelvimex.ai.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 26: the Studio tab from MainActivity against the stand-in. */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StudioTest : AppTest() {

    private fun show(text: String, substring: Boolean = false) {
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
        }
    }

    private fun click(text: String) {
        show(text)
        compose.onAllNodes(hasText(text)).onFirst().apply { performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    /** Replaces the text of the field whose label is [label]. */
    private fun type(label: String, text: String) {
        show(label)
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        compose.waitForIdle()
    }

    /** Projects are shared on the stand-in, so the test picks its own one from the picker. */
    private fun openNewProject(nazev: String) {
        signIn()
        launch("hiroai://studio")
        waitForText("Nový projekt")
        type("Nový projekt", nazev)
        click("Nový")
        show("Projekt založen.")
        show("Projekt:", substring = true)
        compose.onAllNodes(hasText("Projekt:", substring = true)).onFirst().performClick()
        clickText("$nazev (0/0)")
        show("Projekt: $nazev")
    }

    /** Adds a shot and waits for its row ([row]: the description as the server stored it). */
    private fun addShot(popis: String, row: String = popis) {
        type("Co se má v záběru dít", popis)
        click("Přidat záběr")
        show(row)
        // The field empties once the server took the shot.
        val pole = compose.onNode(hasSetTextAction() and hasText("Co se má v záběru dít")).fetchSemanticsNode()
        assertEquals("", pole.config[SemanticsProperties.EditableText].text)
    }

    /** Lets the screen's 3 s status poll run until [text] shows. */
    private fun pollUntil(text: String, substring: Boolean = false) {
        val end = System.currentTimeMillis() + 30_000
        while (compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $text; on screen: ${screenTexts()}" }
            // The poll waits in a LaunchedEffect, whose delay runs on the test's Compose clock.
            compose.mainClock.advanceTimeBy(500)
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    @Test
    fun createsProjectAddsShotsDeletesGeneratesAndAssembles() {
        openNewProject("Film o kvásku")
        addShot("Chléb vychází z pece")
        show("Záběr přidán.")

        // A shot from presets: the chosen options join the description on the server.
        show("Styl")
        compose.onAllNodes(hasText("Styl")).onFirst().performClick()
        clickText("Filmový")
        addShot("Detail kůrky", "Detail kůrky · Filmový")
        addShot("Krájení", "Krájení · Filmový")

        click("Smazat")
        show("Záběr smazán.")
        compose.waitUntil(5_000) { compose.onAllNodes(hasText("Chléb vychází z pece")).fetchSemanticsNodes().isEmpty() }

        click("Spustit generování")
        show("Spuštěno — generuje se na pozadí.")
        // Each poll finishes one shot on the stand-in: first the progress, then done.
        pollUntil("Generuje se… hotovo 1 z 2", substring = true)
        pollUntil("Hotovo 2 z 2.")
        click("Složit")
        show("Hotovo: 1280x720", substring = true)
    }

    /** The screen's own check and the server's refusals end as error messages, without a change. */
    @Test
    fun refusalsShowTheirReasons() {
        openNewProject("Prázdný projekt")
        fun adds() = synchronized(server.log) { server.log.count { it.startsWith("POST /core/hollywood/zaber/") } }
        val before = adds()
        click("Přidat záběr")
        show("Napiš, co se má v záběru dít.")
        assertEquals(before, adds())
        click("Spustit generování")
        show("Projekt nemá žádný záběr.")
        addShot("Jediný záběr")
        show("Záběr přidán.")
        click("Složit")
        show("Hotových záběrů je 0 z 1; složit lze až všechny.")
    }
}
