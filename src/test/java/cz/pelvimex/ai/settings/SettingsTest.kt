/*
 * Tests the settings screen: its cards, saving the server and edge addresses, module panels
 * reached by button or link, what a plain user cannot see, database backups, the account profile
 * and the notifications inbox. openSettings() signs in with auto sync off and waits for the
 * save-address button. The tests also use that button as the marker that the main settings route
 * is showing. shown() looks for a text in the unmerged tree, back() pops one screen, and type()
 * scrolls to a field found by its label, clears it and types.
 */
package cz.pelvimex.ai.settings

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Jobs 13-15: the settings hub, the account panel and the notifications inbox. */
@Config(qualifiers = "w411dp-h1400dp")
class SettingsTest : AppTest() {

    private fun openSettings(user: String = "admin"): SessionStore {
        val store = signIn(user).apply { autoSyncOnResume = false }
        launch("hiroai://settings")
        waitForText("Uložit adresu")
        return store
    }

    private fun shown(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun type(label: String, value: String) {
        val field = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
        field.performScrollTo()
        field.performTextClearance()
        // An empty value leaves the field cleared and types nothing.
        if (value.isNotEmpty()) field.performTextInput(value)
    }

    @Test
    fun settingsHubShowsItsCardsAndTheConnectionTestReportsTheUser() {
        openSettings()
        for (card in listOf("Server", "Účet", "Záložní kamery (edge)", "Moduly", "Zařízení a push", "Aktualizace aplikace", "Poloha")) {
            waitForText(card)
        }
        clickText("Ověřit spojení (/health nebo root)")
        waitForText("Připojeno · uživatel Správce")
    }

    @Test
    fun serverAddressAndFallbackEdgeAreSavedTrimmed() {
        openSettings()
        // The trailing spaces must be trimmed before the address is stored.
        type("Adresa serveru", server.origin + "  ")
        clickText("Uložit adresu")
        waitForText("Adresa serveru uložena")
        type("Edge URL", " http://edge.test:8787 ")
        type("Edge token", " tajne ")
        clickText("Uložit záložní edge server")
        waitForText("Záložní edge server uložen")
        SessionStore(context).let {
            assertEquals(server.origin, it.apiOrigin)
            assertEquals("http://edge.test:8787", it.fallbackEdgeUrl)
            assertEquals("tajne", it.fallbackEdgeToken)
        }
        // A blank token clears the stored one.
        type("Edge token", "")
        clickText("Uložit záložní edge server")
        // A blank token is stored as null, not as an empty string.
        compose.waitUntil(5_000) { SessionStore(context).fallbackEdgeToken == null }
    }

    @Test
    fun eachModuleButtonOpensItsPanelAndBackReturns() {
        openSettings()
        // Module card entries and the card buttons outside it; each leaves the main route.
        val buttons = listOf(
            "Trading —", "Fleet & sklady", "Messenger — P2P & skupiny", "Učení", "Wellness & zdraví",
            "Storage & soubory", "Online tabule", "Učení v detailu", "Createry, matky a přehledy v detailu",
            "Poznámky z Node (jen programátor)", "comms-link zprávy", "Návrhy organizéra", "Oznámení", "Domácnost",
            "Správa účtu a přihlášení", "Synchronizace zařízení",
        )
        for (label in buttons) {
            // Only "Trading —" is matched as a substring, because its label continues after the
            // dash.
            clickText(label, substring = label == "Trading —")
            // Each button must leave the main route, and back must then restore it.
            compose.waitUntil(10_000) { !shown("Uložit adresu") }
            back()
            compose.waitUntil(10_000) { shown("Uložit adresu") }
        }
    }

    @Test
    fun openRequestsFromLinksShowTheirPanelAndBackReturns() {
        signIn().autoSyncOnResume = false
        val panels = mapOf(
            "notifications" to "Pohyb u vchodu",
            "wellness" to "Protažení zad",
            "learning" to "Přehled učení",
            "fleet" to "Garáž",
        )
        for ((host, text) in panels) {
            // Each link opens a new activity, so the previous one is closed first.
            scenario?.close()
            launch("hiroai://$host")
            waitForText(text)
            // The host is the assertion message, so a failure names the link that broke.
            assertTrue(host, !shown("Uložit adresu"))
            back()
            waitForText("Uložit adresu")
        }
    }

    @Test
    fun plainUserSeesNeitherAdminBackupsNorModulesOutsideTheirCapabilities() {
        openSettings("jana")
        waitForText("Wellness & zdraví")
        for (hidden in listOf("Admin · DB záloha", "Obsah (hybrid monitor)", "Učení")) {
            // The label is the assertion message, so a failure names the entry that showed.
            assertTrue(hidden, !shown(hidden))
        }
        // The Trading entry is matched by substring because its text continues after the dash.
        assertTrue(compose.onAllNodes(hasText("Trading —", substring = true)).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun dbBackupCardListsTheServersBackupsAndCreatesOne() {
        openSettings()
        clickText("Obnovit seznam")
        waitForText("hiro-2025-01-14.sql.gz · 2025-01-14T03:00:00Z")
        waitForText("hiro-2025-01-13.sql.gz · 2025-01-13T03:00:00Z")
        clickText("Vytvořit zálohu")
        waitForText("Záloha vytvořena: hiro-", substring = true)
        // The two listed backups plus the new one make three.
        waitForText("Záloh: 3 v seznamu")
    }

    @Test
    fun accountPanelShowsTheServersProfile() {
        openSettings()
        clickText("Správa účtu a přihlášení")
        waitForText("Profil na serveru")
        waitForText("spravce@domacnost.test")
        waitForText("cs-CZ")
        waitForText("zapnuta")
    }

    @Test
    fun notificationsInboxListsAndMarkAllReadClearsTheCount() {
        signIn("jana").autoSyncOnResume = false
        launch("hiroai://notifications")
        waitForText("Pohyb u vchodu")
        waitForText("Záloha dokončena")
        waitForText("2 nepřečtených")
        clickText("Označit vše jako přečtené")
        compose.waitUntil(10_000) { !shown("2 nepřečtených") }
        // The mark-all button also disappears once the count has cleared.
        assertTrue(!shown("Označit vše jako přečtené"))
        // The request must have reached the server, not only changed the screen.
        assertTrue("POST /mobile/notifications/read-all" in server.log)
        // The count stays cleared on the server: a new inbox load has none unread.
        assertEquals(0, apiFor("jana").getNotifications().unread)
    }
}
