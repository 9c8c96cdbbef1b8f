/*
 * Exercises the chat rules at two levels: UI tests drive MainActivity through a new chat against
 * the test server, and plain tests feed JSON into the parsers and a link into markdownInline. The
 * UI helpers chain together. openNewChat signs in and opens an empty thread, and send types into
 * it and taps once the send button is enabled. shown counts matching nodes, and advanceUntil moves
 * the main looper's clock so that polling delays pass. Any test that stops the server restarts it
 * on the same port before returning, because later steps and other tests talk to it.
 */
package cz.pelvimex.ai.chat

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.LinkAnnotation
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.OfflineOutbox
import cz.pelvimex.ai.data.api.parseChatSendResult
import cz.pelvimex.ai.data.api.parseCodegenJobUi
import cz.pelvimex.ai.data.api.parseMultipassUi
import cz.pelvimex.ai.testing.AppTest
import cz.pelvimex.ai.ui.chat.components.markdownInline
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The rules, branches and error paths the chat jobs rest on. */
class ChatRulesTest : AppTest() {

    /**
     * Must run before send, since the composer's text field exists only inside an opened thread;
     * waiting for the empty thread's prompt shows it has loaded.
     */
    private fun openNewChat() {
        signIn()
        launch("hiroai://chat")
        clickText("Vytvoří novou konverzaci s Hirem.")
        waitForText("Jak vám mohu pomoci?")
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // The send button is enabled only once the draft has recomposed.
        waitFor(10_000) {
            compose.onAllNodes(hasContentDescription("Odeslat") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Odeslat").performClick()
        compose.waitForIdle()
    }

    /**
     * Searches the unmerged tree so text inside merged nodes, such as the draft field or a bubble,
     * is still counted; it returns 0 rather than failing when nothing matches, which the absence
     * checks rely on.
     */
    private fun shown(text: String): Int =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size

    /**
     * Under Robolectric the main looper's clock does not advance on its own, so delayed polls
     * would never fire; each round moves it 500 ms, lets Compose settle and sleeps 20 ms of real
     * time for the server threads. The deadline is wall time, and check throws "timed out" once it
     * passes with done still false.
     */
    private fun advanceUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    @Test
    fun codegenPollingOutlivesServerOutage() {
        openNewChat()
        send("vygeneruj odolnost")
        waitForText("Generuji kód na serveru…")
        // The port is kept so the dropping socket and then the restarted server take the same
        // address the app already uses.
        val port = server.port
        server.stop()
        // Meanwhile a socket on the server's port drops every poll, which the app sees as Offline;
        // the app must keep going through several such rounds.
        val dropped = AtomicInteger()
        val dead = ServerSocket(port, 50, InetAddress.getLoopbackAddress())
        // accept blocks until a poll connects and use closes that connection at once, so every
        // poll fails; once dead.close() runs, accept throws, runCatching swallows it and the loop
        // ends, which lets join return.
        val dropping = thread { runCatching { while (true) dead.accept().use { dropped.incrementAndGet() } } }
        try {
            // Three dropped connections prove the app kept polling after repeated failures instead
            // of giving up at the first.
            advanceUntil { dropped.get() >= 3 }
        } finally {
            dead.close()
            dropping.join()
            // In finally so the server is back up even when advanceUntil times out.
            server.start(port)
        }
        // The job finishing after the outage shows polling resumed on the same job.
        advanceUntil { shown("Kód hotový: odolnost") > 0 }
    }

    @Test
    fun autoChainedPlanContinuesOnlyAfterCodegenJobEnds() {
        openNewChat()
        send("plán auto: vygeneruj kostra; nasazení")
        waitForText("Krok 1/2 hotov: vygeneruj kostra", substring = true)
        // While the job runs, no continue goes out.
        assertEquals(0, shown("ano, pokračuj na další krok"))
        advanceUntil { shown("Krok 2/2 hotov: nasazení") > 0 }
        // One continue, sent only after the third poll, which found the stand-in's job done.
        val log = server.log.toList()
        // Positions of each send in log order: the first is the user's message, the second the
        // automatic continue.
        val sends = log.indices.filter { log[it] == "POST /mobile/chat/send" }
        assertEquals(2, sends.size)
        assertEquals(3, log.subList(0, sends[1]).count { it.startsWith("GET /mobile/codegen/jobs/") })
    }

    @Test
    fun autoChainedPlanWithoutJobRunsThroughItsSteps() {
        openNewChat()
        send("plán auto: osnova; text; korektura")
        waitForText("Krok 3/3 hotov: korektura")
        // One user send plus two automatic continues for three steps, since no job holds the chain
        // back.
        assertEquals(3, server.log.count { it == "POST /mobile/chat/send" })
    }

    @Test
    fun failedSendPutsTextBackAndRetrySendsIt() {
        // Granted up front so that tapping retry needs no permission prompt;
        // retryRunsAlsoWhenNotificationsAreRefused covers the ungranted case.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        openNewChat()
        serverDown {
            send("Druhý pokus")
            waitForText("Offline — zpráva uložena do fronty (1)")
            assertEquals(1, shown("Druhý pokus")) // back in the draft, no bubble left
        }
        clickText("Zkusit znovu")
        waitForText("Přijal jsem: „Druhý pokus“")
    }

    @Test
    fun retryRunsAlsoWhenNotificationsAreRefused() {
        openNewChat()
        serverDown {
            send("Bez upozornění")
            waitForText("Offline — zpráva uložena do fronty (1)")
        }
        clickText("Zkusit znovu")
        // Without the grant, retry makes the activity request POST_NOTIFICATIONS; the test answers
        // it as denied through onRequestPermissionsResult, and single() fails if more than one
        // permission was asked for.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitForText("Přijal jsem: „Bez upozornění“")
    }

    @Test
    fun markdownLinkKeepsItsAddress() {
        // The markup is stripped: "Viz " is 4 characters, so the label "mapa" spans 4 until 8 (end
        // exclusive) and keeps the URL as a LinkAnnotation.Url.
        val text = markdownInline("Viz [mapa](https://example.cz/mapa) dole")
        assertEquals("Viz mapa dole", text.text)
        val link = text.getLinkAnnotations(0, text.length).single()
        assertEquals("https://example.cz/mapa", (link.item as LinkAnnotation.Url).url)
        assertEquals(4 to 8, link.start to link.end)
    }

    @Test
    fun outboxKeepsFailedMessagesInOrderAndDropsBlankOnes() {
        val outbox = OfflineOutbox(context)
        outbox.enqueue("t-nas", "první")
        // Text of spaces only is dropped, so three enqueues leave a count of 2.
        outbox.enqueue(null, "  ")
        outbox.enqueue(null, "druhá")
        // Nothing listens on loopback port 1, so each send fails; flush reports 0 sent and keeps
        // both messages.
        assertEquals(0, outbox.flush(MobileApi("http://127.0.0.1:1") { "x" }))
        assertEquals(2, outbox.count())
        val before = server.log.size
        // Against the running server both go out in order as two sends, and the first lands in
        // thread t-nas, the thread id it was queued with.
        assertEquals(2, outbox.flush(apiFor()))
        assertEquals(0, outbox.count())
        val sends = server.log.drop(before).filter { it == "POST /mobile/chat/send" }
        assertEquals(2, sends.size)
        assertEquals("Přijal jsem: „první“", apiFor().loadThread("t-nas").last().text)

        // A message queued while a flush sends stays queued after it.
        outbox.enqueue(null, "třetí")
        // The token lambda runs during the failing flush; when only "třetí" is queued it enqueues
        // "čtvrtá". The count of 2 afterwards shows the message added mid-flush survives beside
        // the one that failed.
        assertEquals(0, outbox.flush(MobileApi("http://127.0.0.1:1") { if (outbox.count() == 1) outbox.enqueue(null, "čtvrtá"); "x" }))
        assertEquals(2, outbox.count())
    }

    @Test
    fun codegenJobActiveFollowsStatusUnlessServerSaysOtherwise() {
        // With a job_id and status "running" and no active field, active follows the status and is
        // true; a missing validation_ok stays null.
        val running = parseCodegenJobUi(JSONObject("""{"job_id":"j1","status":"running","step_index":1,"step_total":3}"""))!!
        assertTrue(running.active)
        assertEquals(1, running.stepIndex)
        assertNull(running.validationOk)
        // "id" is read when "job_id" is absent, the status is lower-cased from "DONE" to "done",
        // and done is not active.
        val done = parseCodegenJobUi(JSONObject("""{"id":"j1","status":"DONE","validation_ok":false}"""))!!
        assertFalse(done.active)
        assertEquals("done", done.status)
        assertEquals(false, done.validationOk)
        // An explicit active false overrides a running status.
        assertFalse(parseCodegenJobUi(JSONObject("""{"job_id":"j1","status":"running","active":false}"""))!!.active)
        // Without any job id the parser returns null, as it does for a null object.
        assertNull(parseCodegenJobUi(JSONObject("""{"status":"running"}""")))
        assertNull(parseCodegenJobUi(null))
    }

    @Test
    fun multipassCountsDoneStepsWhenServerGivesNoCount() {
        // With no completed count in the JSON, completedCount is the number of steps whose status
        // is "done" (1 of 3), total is the step count, index is the step's position and a missing
        // status reads as "pending".
        val plan = parseMultipassUi(
            JSONObject(
                """{"steps":[{"title":"a","status":"done"},{"title":"b","status":"running"},{"title":"c"}],
                   "awaiting_continue":true}""",
            ),
        )!!
        assertTrue(plan.active)
        assertEquals(3, plan.total)
        assertEquals(1, plan.completedCount)
        assertEquals(listOf(0, 1, 2), plan.steps.map { it.index })
        assertEquals("pending", plan.steps[2].status)
        assertNull(parseMultipassUi(null))
    }

    @Test
    fun sendResultReadsNestedAnswerThreadPlanAndJob() {
        // Answer, thread id, plan and job come from nested objects: result.answer,
        // assistant_message.thread_id, and the multipass and codegen_job objects parsed into their
        // UI forms.
        val result = parseChatSendResult(
            JSONObject(
                """{"result":{"answer":"Hotovo"},"assistant_message":{"thread_id":"t9"},"decision_line":"Volím nástroj",
                   "multipass":{"total":2,"steps":[]},"codegen_job":{"job_id":"j2","status":"queued"}}""",
            ),
        )
        assertEquals("Hotovo", result.answer)
        assertEquals("t9", result.threadId)
        assertEquals(2, result.multipassUi!!.total)
        assertEquals("j2", result.codegenJob!!.jobId)
        assertEquals("Volím nástroj", result.decisionLine)
        // With only thread.id present, answer falls back to an empty string and codegenJob to
        // null.
        val bare = parseChatSendResult(JSONObject("""{"thread":{"id":"t3"}}"""))
        assertEquals("", bare.answer)
        assertEquals("t3", bare.threadId)
        assertNull(bare.codegenJob)
    }
}
