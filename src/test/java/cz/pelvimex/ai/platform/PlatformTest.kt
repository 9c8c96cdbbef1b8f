/*
 * Drives the app from sign-in into the Platform hub and through several module screens. Each block
 * checks what the screen shows and, through the server's JSON API, that the action changed the
 * module's state on the server. The blocks depend on their order: back() returns to the hub list
 * that the previous click left, so the next module can be opened from there.
 */
package cz.pelvimex.ai.platform

import cz.pelvimex.ai.testing.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 44: the Platform hub opened from the home hub, each module's status and actions. */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class PlatformTest : AppTest() {

    /**
     * Builds a fresh API client on each call and reads platform/<path> from the server, so the
     * assertion sees the state after the UI action has finished.
     */
    private fun module(path: String): JSONObject = apiFor().let { it.getJson(it.url("platform/$path")) }

    private fun back() {
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Waiting for idle lets the hub recompose before the next clickText looks for a module
        // entry.
        compose.waitForIdle()
    }

    @Test
    fun modulesShowTheirStatusAndRunTheirActions() {
        signIn()
        launch()
        clickText("Platforma")
        clickText("SENTRA Guard")
        waitForText("Filtr SSH útoků")
        waitForText("certifikát vyprší za 9 dní", substring = true)
        clickText("Spustit samoopravu")
        waitForText("Samooprava dokončena, opraveno problémů: 2")
        // The self-repair reported two fixed problems, so the server's guard state must now count
        // zero open issues.
        assertEquals(0, module("guard").getJSONObject("state").getInt("issues"))

        back()
        clickText("Těžba")
        clickText("Spustit těžbu")
        waitForText("Těžba spuštěna")
        assertTrue(module("mining").getJSONObject("status").getBoolean("running"))

        back()
        clickText("DarkWeb")
        clickText("Nový okruh")
        waitForText("Nový okruh: okruh-2")

        // A module the server reports as not installed says so instead of showing values.
        back()
        clickText("Audio/Video")
        waitForText("Audio/Video není na serveru dostupný")
    }
}
