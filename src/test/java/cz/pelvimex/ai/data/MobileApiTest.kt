package cz.pelvimex.ai.data

import cz.pelvimex.ai.data.api.Adresy
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.isOfflineError
import cz.pelvimex.ai.testing.HiroTestRunner
import cz.pelvimex.ai.testing.StandIn
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HiroTestRunner::class)
class MobileApiTest {
    private val server = StandIn.server
    /**
     * Port 0 lets the OS pick a free port, and use closes the socket at once, so the origin names
     * a port with nothing listening.
     */
    private val deadOrigin = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    @Test
    fun loginTokenIsAcceptedByMe() {
        var token: String? = null
        // The token lambda reads the variable on each call, so assigning it after login makes the
        // later me() calls authenticated.
        val api = MobileApi(server.origin) { token }
        val profile = api.login("jana", "jana123")
        token = profile.sessionToken
        assertNotNull(token)
        assertEquals("jana", api.me().user.username)
        assertFalse(api.me().capabilities.isAdmin)
    }

    @Test
    fun wrongPasswordAndMissingTokenFailDifferently() {
        val api = MobileApi(server.origin) { null }
        // A wrong password comes back as Http carrying the server's 403 and its message, whereas
        // no token at all gives Unauthorized.
        val wrong = assertThrows(MobileApiException.Http::class.java) { api.login("jana", "spatne") }
        assertEquals(403, wrong.code)
        assertEquals("Špatné jméno nebo heslo", wrong.message)
        assertThrows(MobileApiException.Unauthorized::class.java) { api.me() }
    }

    @Test
    fun deadServerIsOffline() {
        val api = MobileApi(deadOrigin) { "t" }
        val e = assertThrows(MobileApiException.Offline::class.java) { api.me() }
        assertTrue(e.isOfflineError())
        // health reports the dead origin as false instead of throwing.
        assertFalse(api.health())
        assertTrue(MobileApi(server.origin) { null }.health())
    }

    @Test
    fun adresySwitchesToTheLiveCandidateAndSavesIt() {
        var saved: String? = null
        // zaloz starts on the dead origin and takes the callback through which a switched origin
        // is saved.
        Adresy.zaloz(deadOrigin) { saved = it }
        assertEquals(deadOrigin, Adresy.aktualni())
        assertEquals(server.origin, Adresy.zlepsiKdyzJde(0L))
        assertEquals(server.origin, saved)
        assertEquals(server.origin, Adresy.aktualni())
    }
}
