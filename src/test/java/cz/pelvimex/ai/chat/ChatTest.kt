/*
 * Drives the Chat tab end to end from MainActivity on a phone-sized screen against StubServer. It
 * covers the thread list and logout, sending and feedback, the offline queue, failed and stale
 * loads, attachments, dictation, multi-step plans, codegen jobs and the visual editor. Helpers
 * build on one another: openChat signs in and shows the history, newChat opens an empty thread,
 * send waits for composerFree before typing, and advanceUntil moves the looper clock for job
 * polling. Some tests hook server.beforeAnswer to fail or hold a request, and OfflineOutbox is
 * read directly to check what the app queued.
 */
package cz.pelvimex.ai.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import cz.pelvimex.ai.data.api.OfflineOutbox
import cz.pelvimex.ai.push.HivoxSluzba
import cz.pelvimex.ai.testing.AppTest
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import stub.server.StubServer

/** Jobs 17-24: the Chat tab from MainActivity against the stand-in server, on a phone-sized screen. */
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ChatTest : AppTest() {

    /**
     * Leaves the app on the thread list; newChat or a thread click must follow before send, since
     * the composer exists only inside a thread.
     */
    private fun openChat(user: String = "admin") {
        signIn(user)
        launch("hiroai://chat")
        waitForText("Historie chatů")
    }

    private fun newChat() {
        clickText("Vytvoří novou konverzaci s Hirem.")
        waitForText("Jak vám mohu pomoci?")
    }

    /** Waits until no message is on its way: the composer's buttons are off while one is. */
    private fun composerFree() = waitFor(30_000) {
        // The attach button stands for the whole composer because it is disabled while a send is
        // in flight, so send never types into a busy composer.
        compose.onAllNodes(hasContentDescription("Přiložit soubor") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
    }

    private fun send(text: String) {
        composerFree()
        compose.onNode(hasSetTextAction()).performTextInput(text)
        // The send button is enabled only once the draft has recomposed.
        waitFor(10_000) {
            compose.onAllNodes(hasContentDescription("Odeslat") and isEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("Odeslat").performClick()
        compose.waitForIdle()
    }

    /** Moves the main looper's clock (codegen polls wait 3 s) until [done] holds. */
    private fun advanceUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The failure message lists the texts on screen, so a timeout shows where the flow
            // stopped.
            check(System.currentTimeMillis() < end) { "timed out; on screen: ${screenTexts()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun back() {
        // Goes through the activity's back dispatcher, the same path as a system back press, so
        // the screen's own back handlers run.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    private fun shown(text: String, substring: Boolean = false): Int =
        compose.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().size

    private fun networkReturns() {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Calls onAvailable on every network callback the app registered with ConnectivityManager;
        // that is the signal the queued-message flush in this file's offline test waits for.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(7)) }
    }

    @Test
    fun threadListShowsOwnThreadsAndLogsOut() {
        openChat()
        waitForText("Záloha NAS")
        waitForText("Světla v obýváku")
        assertEquals(0, shown("Nákupní seznam")) // jana's thread
        clickText("Odhlásit")
        waitForText("Přihlásit se")
        // The messenger service goes with the session.
        assertEquals(HivoxSluzba::class.java.name, shadowOf(context as Application).nextStoppedService?.component?.className)
    }

    @Test
    fun newChatSendsMessageShowsReplyAndNewThread() {
        openChat()
        clickText("Záloha NAS")
        waitForText("Kdy naposledy proběhla záloha NAS?")
        back()
        newChat()
        send("Kolik stojí nový router?")
        waitForText("Přijal jsem: „Kolik stojí nový router?“")
        // The snackbar and the logged POST together show that the feedback tapped on the reply
        // reached the server.
        clickText("Spojení")
        waitForText("Feedback odeslán — díky")
        assertTrue(server.log.contains("POST /mobile/chat/feedback"))
        back()
        waitForText("Historie chatů")
        // After going back, the new thread shows in the history under its first message.
        waitForText("Kolik stojí nový router?")
    }

    @Test
    fun offlineMessageIsQueuedCountedAndSentWhenNetworkReturns() {
        openChat()
        newChat()
        serverDown {
            send("Zpráva bez sítě")
            waitForText("Offline — zpráva uložena do fronty (1)")
            // The outbox holds exactly the one failed message, matching the counter in the banner.
            assertEquals(1, OfflineOutbox(context).count())
            back()
            waitForText("Čeká na odeslání: 1 zpráv")
        }
        networkReturns()
        waitForText("Odesláno 1 zpráv z offline fronty")
        assertEquals(0, OfflineOutbox(context).count())
        // The flushed message created its own thread, titled with its text.
        assertTrue(apiFor().listThreads().any { it.title == "Zpráva bez sítě" })
    }

    @Test
    fun failedRefreshAfterASentMessageKeepsItSent() {
        openChat()
        clickText("Záloha NAS")
        waitForText("Kdy naposledy proběhla záloha NAS?")
        // The app counts a timeout as offline: before, the sent message went back to the queue.
        val failed = AtomicBoolean()
        // compareAndSet lets only the first matching thread load fail with 504, so the refresh
        // right after the send fails once and later loads succeed.
        server.beforeAnswer = {
            if (it.startsWith("GET /mobile/chat/threads/t-nas") && failed.compareAndSet(false, true)) {
                throw StubServer.HttpError(504, "Gateway timeout")
            }
        }
        send("Poslat jen jednou")
        waitForText("Přijal jsem: „Poslat jen jednou“")
        composerFree()
        assertTrue(failed.get())
        // One node with the text, none of them the draft field, and an empty outbox: the message
        // stays sent instead of being put back or queued.
        assertEquals(1, shown("Poslat jen jednou"))
        assertEquals(0, compose.onAllNodes(hasSetTextAction() and hasText("Poslat jen jednou")).fetchSemanticsNodes().size)
        assertEquals(0, OfflineOutbox(context).count())
    }

    @Test
    fun staleLoadOfALeftThreadDoesNotTakeTheNextMessage() {
        openChat()
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The thread load is held on a latch; held tells the test the request has reached the
        // server, and release lets it finish only after the user has moved on.
        server.beforeAnswer = {
            if (it.startsWith("GET /mobile/chat/threads/t-nas")) {
                held.countDown()
                release.await(30, TimeUnit.SECONDS)
            }
        }
        clickText("Záloha NAS")
        assertTrue(held.await(10, TimeUnit.SECONDS))
        back()
        clickText("Vytvoří novou konverzaci s Hirem.")
        // Released only once the new chat is open, so the old thread's load returns late, the case
        // in which its result could take over the new thread.
        release.countDown()
        // The prompt shows once the left thread's load is over.
        waitForText("Jak vám mohu pomoci?")
        send("Do nového vlákna")
        waitForText("Přijal jsem: „Do nového vlákna“")
        // The message must have started a thread of its own rather than going into t-nas.
        assertTrue(apiFor().listThreads().any { it.title == "Do nového vlákna" })
    }

    @Test
    fun queuedMessagesAreFlushedOnStart() {
        // Queued before the app starts; opening the chat flushes it, so it appears as a thread and
        // the outbox empties.
        OfflineOutbox(context).enqueue(null, "Fronta ze včerejška")
        openChat()
        waitForText("Fronta ze včerejška")
        assertEquals(0, OfflineOutbox(context).count())
    }

    @Test
    fun pickedFileIsUploadedAndSentWithAndWithoutText() {
        // Registers PickedFiles under its authority so that the content URIs handed back by
        // pickFile resolve to it.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTHORITY)
        openChat()
        newChat()
        pickFile("zprava.txt")
        waitForText("zprava.txt")
        send("Shrň přílohu")
        // The size shown is BYTES.size, the byte length of the sample text.
        waitForText("Přílohy: zprava.txt (${PickedFiles.BYTES.size} B)", substring = true)
        // Without text the document prompt goes out with the file.
        pickFile("druha.txt")
        waitForText("druha.txt")
        // Clicked directly rather than through send, because the draft stays empty and the button
        // is enabled by the attachment alone.
        compose.onNodeWithContentDescription("Odeslat").performClick()
        waitForText("Přijal jsem: „Analyzuj přiložený dokument", substring = true)
        waitForText("Přílohy: druha.txt (${PickedFiles.BYTES.size} B)", substring = true)
    }

    private fun pickFile(name: String) {
        compose.onNodeWithContentDescription("Přiložit soubor").performClick()
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The attach button must have started ACTION_OPEN_DOCUMENT for a result; the shadow
            // returns a content URI for the name as if the user had picked that file.
            val request = requireNotNull(shadow.nextStartedActivityForResult)
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(PickedFiles.uri(name)))
        }
        compose.waitForIdle()
    }

    @Test
    fun dictationPutsTranscriptIntoDraft() {
        // Granted so that the dictation button records at once instead of asking for permission.
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        newChat()
        // The typed prefix checks that the transcript is appended to the existing draft after a
        // space rather than replacing it.
        compose.onNode(hasSetTextAction()).performTextInput("Poznámka:")
        compose.onNodeWithContentDescription("Diktovat").performClick()
        // Six seconds of 16 kHz mono PCM, as the stand-in reads them from the WAV header.
        waitForText("Poznámka: Nahrávka 6.0 s, 16000 Hz")
    }

    @Test
    fun multipassPlanStepsShowAndContinue() {
        openChat()
        newChat()
        // Steps are split on semicolons; each reply marks finished steps with ✓ and the next one
        // with ▶.
        send("plán: Návrh; Implementace; Testy")
        waitForText("Krok 1/3 hotov: Návrh")
        waitForText("✓ 1. Návrh")
        waitForText("▶ 2. Implementace")
        // Waits for the step's reply to finish before tapping continue, since the composer is busy
        // until then.
        composerFree()
        clickText("Pokračovat na další krok")
        waitForText("Krok 2/3 hotov: Implementace")
        waitForText("✓ 2. Implementace")
        composerFree()
        clickText("Pokračovat na další krok")
        waitForText("Krok 3/3 hotov: Testy")
        compose.waitForIdle()
        // After the last step there is nothing left to continue, so the button is gone.
        assertEquals(0, shown("Pokračovat na další krok"))
    }

    /**
     * Sends a codegen request and moves the looper clock through the 3 s polls until the job
     * reports done under the given title.
     */
    private fun finishCodegenJob(request: String, title: String) {
        send(request)
        waitForText("Generuji kód na serveru…")
        advanceUntil { shown("Kód hotový: $title") > 0 }
    }

    @Test
    fun codegenJobPollsToDoneWithToastAndDeployAnswers() {
        openChat()
        newChat()
        send("vygeneruj galerie")
        waitForText("Generuji kód na serveru…")
        // The step counter appears only after polls arrive, which need the looper clock moved.
        advanceUntil { shown("Krok 1/3") > 0 }
        // The bar's label and the shell's snackbar both carry the toast.
        advanceUntil { shown("Kód hotový: galerie") >= 2 }
        // Each deploy answer quotes the job's output path, here the package.json in the job's
        // folder.
        val folder = "/srv/codegen/galerie/package.json"
        clickText("SSH dry")
        waitForText("SSH dry-run: $folder")
        clickText("Convex prod")
        waitForText("PaaS produkce: $folder")
        clickText("CI")
        waitForText("CI workflow exportován: $folder")
        assertEquals(0, shown("APK")) // a web folder offers no Android builds
    }

    @Test
    fun visualBuilderOpensForJobFolderAndSavesBlock() {
        openChat()
        newChat()
        finishCodegenJob("vygeneruj vizitka", "vizitka")
        clickText("Editor")
        waitForText("Vizuální editor")
        waitForText("/srv/codegen/vizitka/package.json")
        clickText("+ hero")
        // Adding a hero block creates a text field that holds "Nadpis"; the test waits for it
        // before typing.
        compose.waitUntil(15_000) { compose.onAllNodes(hasSetTextAction() and hasText("Nadpis")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction() and hasText("Nadpis")).performTextInput("Vítejte")
        clickText("Uložit")
        waitForText("Uloženo bloků: 1")
        // Reading the page back from the server confirms the block was saved with its type and
        // typed title.
        val page = apiFor().getVisualPage("/srv/codegen/vizitka/package.json")
        val block = page.getJSONArray("blocks").getJSONObject(0)
        assertEquals("hero", block.getString("type"))
        assertEquals("Vítejte", block.getString("title"))
    }

    /** Documents as the system picker hands them over: a display name, a type and a few bytes. */
    class PickedFiles : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "text/plain"
        /**
         * Answers any query with one row, the URI's last path segment as display name and
         * BYTES.size as size, ignoring projection and selection.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
                addRow(arrayOf<Any>(uri.lastPathSegment!!, BYTES.size))
            }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // Each call rewrites a cache file named after the last path segment with BYTES and
            // opens it read-only.
            val file = File(context!!.cacheDir, uri.lastPathSegment!!).apply { writeBytes(BYTES) }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * The write methods do nothing, since the picker flow only reads.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0

        companion object {
            const val AUTHORITY = "cz.pelvimex.ai.test.picked"
            /**
             * Shared by query's size column, openFile's contents and the tests' size assertions,
             * so all three always agree.
             */
            val BYTES = "Obsah testovací zprávy".toByteArray()
            fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
        }
    }
}
