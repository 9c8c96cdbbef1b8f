/*
 * Exercises messenger calls from the signed-in side, with jana's account driven through its API
 * and the test server keeping a request log. Each test resets messenger state, creates a direct
 * conversation from jana to u1, opens the messenger link, and then either calls from the UI or has
 * jana start the call through the API. Outgoing calls expose no id to the test, so it is read from
 * the logged POST to the call's action path. callState reads the server's call state as jana and
 * is polled until the expected value appears.
 */
package cz.pelvimex.ai.messenger

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import cz.pelvimex.ai.testing.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.Config

/** Job 29: calls through the WebRTC stand-in and the server's signalling. */
@Config(qualifiers = "w411dp-h1400dp")
class CallTest : AppTest() {

    @Before
    fun cleanMessenger() = server.resetMessenger()

    /**
     * Asks as jana for the call's signals with 0 as the last argument and keeps only the "state"
     * field.
     */
    private fun callState(cid: String, callId: String): String =
        apiFor("jana").callPollSignals(cid, callId, 0).getString("state")

    @Test
    fun outgoingAudioCallConnectsAndHangsUp() {
        // Jana has no device, so the server plays her side and answers the offer.
        val cid = apiFor("jana").createMessengerDirect("u1")
        signIn()
        launch("hiroai://messenger")
        waitForText("Jana")
        compose.onNode(hasContentDescription("Volat") and hasParent(hasText("Jana", substring = true))).performClick()
        waitForText("Hovor probíhá")
        // server.log is locked while read because server threads append to it. Entries look like
        // "POST …/calls/<id>/action", so after the prefix is removed, everything up to the next
        // '/' is the call id.
        val signal = synchronized(server.log) { server.log.first { it.startsWith("POST /mobile/messenger/conversations/$cid/calls/") && it.endsWith("/action") } }
        val callId = signal.removePrefix("POST /mobile/messenger/conversations/$cid/calls/").substringBefore('/')
        assertEquals("active", callState(cid, callId))
        // The offer and its candidate went out; the stand-in's answer came back.
        assertTrue(synchronized(server.log) { server.log.count { it == signal } } >= 2)

        compose.onNodeWithContentDescription("Položit").performClick()
        waitForText("Rodina")
        compose.waitUntil(10_000) { callState(cid, callId) == "ended" }
    }

    @Test
    fun outgoingCallTheCalleeRejectsShowsAsFailed() {
        // Jana's own device holds a key, so the server leaves the answer to her; she rejects.
        val jana = DruheZarizeni(apiFor("jana"))
        val cid = jana.api.createMessengerDirect("u1")
        signIn()
        launch("hiroai://messenger")
        waitForText("Jana")
        compose.onNode(hasContentDescription("Volat") and hasParent(hasText("Jana", substring = true))).performClick()
        waitForText("Spojuji…")
        val prefix = "POST /mobile/messenger/conversations/$cid/calls/"
        // "Spojuji…" can show before the first action request is logged, so the test waits for it
        // before reading the id.
        waitFor(10_000) { synchronized(server.log) { server.log.any { it.startsWith(prefix) && it.endsWith("/action") } } }
        val callId = synchronized(server.log) { server.log.first { it.startsWith(prefix) && it.endsWith("/action") } }.removePrefix(prefix).substringBefore('/')
        // jana ending a call she has not answered is recorded by the server as "rejected".
        jana.api.callAction(cid, callId, "end")
        assertEquals("rejected", callState(cid, callId))
        waitForText("Chyba hovoru")
    }

    @Test
    fun incomingCallShowsAndDeclineEndsItOnTheServer() {
        val jana = apiFor("jana")
        val cid = jana.createMessengerDirect("u1")
        signIn()
        launch("hiroai://messenger")
        waitForText("Jana")
        val callId = jana.callStart(cid, "video", "u1").getJSONObject("call").getString("id")
        waitForText("Příchozí videohovor")
        compose.onNodeWithContentDescription("Zamítnout").performClick()
        compose.waitUntil(10_000) { callState(cid, callId) == "rejected" }
        waitForText("Rodina")
    }

    @Test
    fun callerGivingUpTakesTheIncomingScreenAway() {
        val jana = apiFor("jana")
        val cid = jana.createMessengerDirect("u1")
        signIn()
        launch("hiroai://messenger")
        waitForText("Jana")
        val callId = jana.callStart(cid, "audio", "u1").getJSONObject("call").getString("id")
        waitForText("Příchozí hovor")
        // The caller ending before any answer gives "canceled"; the longer timeout leaves time for
        // the app's poll to notice the call is gone.
        jana.callAction(cid, callId, "end")
        waitForText("Rodina", timeoutMs = 30_000)
        assertEquals("canceled", callState(cid, callId))
    }
}
