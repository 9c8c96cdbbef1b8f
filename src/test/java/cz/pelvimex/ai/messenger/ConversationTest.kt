/*
 * Tests the encrypted messenger conversation screen, with a DruheZarizeni wrapping jana's API as
 * the other participant's device that sends, lists and decrypts messages. otevriDm creates the
 * direct conversation and opens it in the app, running an optional hook with the conversation id
 * before sign-in. send, menu and shown drive and read the UI, and cekej polls the server until a
 * value appears. server.beforeAnswer is used to fail or hold chosen requests, and server.log to
 * check which requests were made. Each test starts from server.resetMessenger().
 */
package cz.pelvimex.ai.messenger

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import cz.pelvimex.ai.data.crypto.KlicKonverzace
import cz.pelvimex.ai.data.crypto.MessengerCrypto
import cz.pelvimex.ai.testing.AppTest
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stub.server.StubServer

/** Job 28: the encrypted conversation, against a second device played by the test. */
@Config(qualifiers = "w411dp-h1400dp")
class ConversationTest : AppTest() {

    @Before
    fun cleanMessenger() = server.resetMessenger()

    /** Jana's device is registered, the direct conversation exists, and the admin has it open. */
    private fun otevriDm(predOtevrenim: (String) -> Unit = {}): Pair<DruheZarizeni, String> {
        val jana = DruheZarizeni(apiFor("jana"))
        val cid = jana.api.createMessengerDirect("u1")
        // The hook runs before sign-in and launch, so anything it installs on the server is
        // already in place for the app's first load of the conversation.
        predOtevrenim(cid)
        signIn()
        launch("hiroai://messenger")
        clickText("Jana")
        // The composer's "Zpráva" text showing means the conversation screen is open and ready for
        // input.
        waitForText("Zpráva")
        return jana to cid
    }

    private fun send(text: String) {
        compose.onNode(hasSetTextAction()).performTextInput(text)
        compose.onNodeWithContentDescription("Odeslat").performClick()
        // Waiting for idle lets the send be processed before the next step reads the screen or the
        // server.
        compose.waitForIdle()
    }

    /** Long-press on a message's bubble (the last node with its text: a pinned one shows above too). */
    private fun menu(text: String, polozka: String) {
        waitForText(text)
        // useUnmergedTree matches the inner text node itself; onLast takes the lowest match, which
        // is the bubble in the list rather than the pinned copy above it.
        compose.onAllNodes(hasText(text), useUnmergedTree = true).onLast().performTouchInput { longClick() }
        clickText(polozka)
    }

    private fun shown(text: String): Int =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().size

    /**
     * Calls co repeatedly for up to 20 s, counting an exception as null, and returns the first
     * non-null value. On timeout it rethrows as an AssertionError carrying the on-screen texts and
     * the last 8 log entries.
     */
    private fun <T : Any> cekej(co: () -> T?): T {
        var hodnota: T? = null
        runCatching {
            waitFor(20_000) {
                hodnota = runCatching(co).getOrNull()
                hodnota != null
            }
        }.onFailure { throw AssertionError("not on the server; on screen: ${screenTexts()} log ${server.log.takeLast(8)}", it) }
        return hodnota!!
    }

    private fun DruheZarizeni.zprava(cid: String, text: String): JSONObject? =
        zpravy(cid).firstOrNull { runCatching { precti(cid, it) }.getOrNull() == text }

    @Test
    fun messageIsReadByTheOtherDeviceAndRepliesComeBack() {
        val (jana, cid) = otevriDm()
        send("Ahoj Jano")
        val moje = cekej { jana.zprava(cid, "Ahoj Jano") }
        // The server holds only ciphertext.
        assertFalse(moje.toString().contains("Ahoj"))

        val odpoved = jana.posli(cid, "Ahoj, tady Jana", odpovedNa = moje.getString("message_id"))
        waitForText("Ahoj, tady Jana")
        // The reply quotes the admin's message, so that text shows twice.
        waitFor(5_000) { shown("Ahoj Jano") == 2 }

        menu("Ahoj, tady Jana", "Odpovědět")
        waitForText("Odpověď na: Ahoj, tady Jana")
        send("Díky")
        val diky = cekej { jana.zprava(cid, "Díky") }
        // The app's reply must point to jana's reply message, which proves the reply target chosen
        // in the menu was sent along.
        assertEquals(odpoved.getString("message_id"), diky.getString("reply_to_message_id"))
        // The reply banner has to disappear once the message is sent.
        waitFor(5_000) { shown("Odpověď na: Ahoj, tady Jana") == 0 }
    }

    @Test
    fun failedFirstLoadStillPollsForNewMessages() {
        val selhalo = AtomicBoolean()
        val (jana, cid) = otevriDm { cid ->
            server.beforeAnswer = {
                if (it.startsWith("GET /mobile/messenger/conversations/$cid/messages?") && selhalo.compareAndSet(false, true)) {
                    throw StubServer.HttpError(503, "Výpadek")
                }
            }
        }
        // Only after the first load has failed does jana send, so the message can reach the screen
        // only through the polling that continues after the failure.
        waitFor(10_000) { selhalo.get() }
        jana.posli(cid, "Jsi tam?")
        waitForText("Jsi tam?")
    }

    @Test
    fun newMessageScrollsIntoViewWhenTheListIsAtTheBottom() {
        val (jana, cid) = otevriDm()
        // Forty messages overflow the 1400dp-high screen; once the last one is displayed, the list
        // sits at the bottom.
        repeat(40) { jana.posli(cid, "Zpráva $it") }
        waitFor(20_000) { zobrazena("Zpráva 39") }
        jana.posli(cid, "Nová zpráva")
        // assertIsDisplayed checks that the node is visible on screen, so this holds only if the
        // list scrolled to the new message.
        waitFor(20_000) { zobrazena("Nová zpráva") }
    }

    private fun zobrazena(text: String): Boolean =
        runCatching { compose.onNode(hasText(text), useUnmergedTree = true).assertIsDisplayed() }.isSuccess

    @Test
    fun pinCopyReadAloudAndDelete() {
        val (jana, cid) = otevriDm()
        val janina = jana.posli(cid, "Připni mě")
        menu("Připni mě", "Připnout")
        waitForText("Připnuto")
        // The pins response, read as a string, must contain the id of jana's message.
        assertTrue(jana.api.messengerPins(cid).toString().contains(janina.getString("message_id")))

        menu("Připni mě", "Kopírovat")
        val schranka = context.getSystemService(ClipboardManager::class.java)!!
        assertEquals("Připni mě", schranka.primaryClip?.getItemAt(0)?.text.toString())

        // The stand-in's voice is a WAV the player gets from the cache.
        val cteni = File(context.cacheDir, "cteni.wav")
        // ShadowMediaPlayer can only prepare sources it has been told about; this registers the
        // cache file's path with a 60_000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cteni.absolutePath), ShadowMediaPlayer.MediaInfo(60_000, 0))
        menu("Připni mě", "Přečíst")
        // The file must exist and begin with the RIFF marker of a WAV header before the player can
        // use it.
        waitFor(30_000) { cteni.isFile && cteni.readBytes().take(4).toByteArray().decodeToString() == "RIFF" }
        assertTrue(synchronized(server.log) { server.log.any { it == "GET /mobile/messenger/speech" } })
        menu("Připni mě", "Zastavit čtení")

        send("Smaž mě")
        menu("Smaž mě", "Smazat")
        waitFor(10_000) { shown("Smaž mě") == 0 }
        // A deleted message stays last in the list, with its type changed to "deleted".
        val smazana = jana.zpravy(cid).last()
        assertEquals("deleted", smazana.getString("message_type"))

        // Tapping ✕ on the pinned bar removes the pin both on screen and on the server.
        clickText("✕")
        waitFor(10_000) { shown("Připnuto") == 0 }
        assertEquals(0, jana.api.messengerPins(cid).getJSONArray("items").length())
    }

    @Test
    @Config(shadows = [NahravajiciMikrofon::class])
    fun fileImageAndVoiceMessages() {
        val (jana, cid) = otevriDm()

        // A file picked on the device goes up, and its encrypted description points at it.
        val soubor = File(context.cacheDir, "downloads/poznamka.txt").apply {
            parentFile!!.mkdirs()
            writeText("mléko, chleba")
        }
        // The content URI comes from the app's FileProvider under its packageName +
        // ".fileprovider" authority, as a picker result would carry it.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", soubor)
        compose.onNodeWithContentDescription("Příloha").performClick()
        scenario!!.onActivity { activity ->
            val shadow = shadowOf(activity)
            // The attach button starts an activity for a result; the shadow answers that intent
            // with RESULT_OK and the URI, as if a file had been picked.
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitForText("Soubor: poznamka.txt", substring = true)
        // The file message decrypts to a JSON description whose "odkaz" is a path on the server;
        // downloading it must return the original text.
        val popis = JSONObject(jana.precti(cid, cekej { jana.zpravy(cid).firstOrNull { it.getString("message_type") == "file" } }))
        assertEquals("poznamka.txt", popis.getString("nazev"))
        assertEquals("text/plain", popis.getString("mime"))
        assertEquals("mléko, chleba", URL(server.origin + popis.getString("odkaz")).readText())

        // An image from Jana shows in the bubble and opens in the viewer.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val nahrano = jana.api.uploadMessengerFile("fotka.png", png, "image/png")
        // jana sends a message of type "image" whose plaintext is the same kind of description,
        // pointing at the upload.
        jana.posli(cid, JSONObject().put("nazev", "fotka.png").put("velikost", png.size).put("mime", "image/png").put("odkaz", nahrano.getString("odkaz")).toString(), "image")
        waitFor(20_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("fotka.png")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("fotka.png").performClick()
        waitFor(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("Zavřít")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Zavřít").performClick()

        // A voice message: the first tap records, the second sends.
        shadowOf(context as Application).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Hlas").performClick()
        waitForText("Nahrávám…")
        // Recording for just over a second is what lets the sent trvani_s be at least 1.
        Thread.sleep(1_100)
        compose.onNodeWithContentDescription("Stop").performClick()
        val hlas = JSONObject(jana.precti(cid, cekej { jana.zpravy(cid).firstOrNull { it.getString("message_type") == "voice" } }))
        assertEquals("audio/mp4", hlas.getString("mime"))
        assertTrue(hlas.getInt("trvani_s") >= 1)
        waitForText("Hlasová zpráva", substring = true)
        // The recording is not kept once it went up.
        waitFor(10_000) {
            context.cacheDir.listFiles().orEmpty().none { it.name.startsWith("hlas_") }
        }
    }

    @Test
    fun topicsOfAGroupShowAndTakeTheirOwnMessages() {
        signIn()
        launch("hiroai://messenger")
        clickText("Rodina")
        waitForText("Plánování ◉")
        clickText("Nákupy")
        waitForText("Téma: Nákupy")
        waitForText("Zpráva")
        send("Koupit mléko")
        val jana = apiFor("jana")
        // The message goes to the topic's own conversation "g-rodina-nakupy", and the group
        // "g-rodina" stays empty.
        waitFor(10_000) { jana.listMessengerMessages("g-rodina-nakupy", 10).getJSONArray("messages").length() == 1 }
        assertEquals(0, jana.listMessengerMessages("g-rodina", 10).getJSONArray("messages").length())
        // The assistant's topic is marked in the top bar.
        clickText("Plánování ◉")
        waitForText("AI")
    }

    @Test
    fun pollOfALeftTopicDoesNotReplaceTheTopicsMessages() {
        signIn()
        launch("hiroai://messenger")
        clickText("Rodina")
        waitForText("Plánování ◉")
        waitForText("Zpráva")
        send("Pro celou rodinu")
        waitForText("Pro celou rodinu")
        val skupina = "GET /mobile/messenger/conversations/g-rodina/messages?"
        val tema = "GET /mobile/messenger/conversations/g-rodina-nakupy/messages?"
        val pustSkupinu = CountDownLatch(1)
        val konec = CountDownLatch(1)
        val drzeno = AtomicInteger()
        server.beforeAnswer = {
            // The group's next poll is held; once it is let go, the poll after it (the topic's) is.
            if (it.startsWith(skupina) || it.startsWith(tema) && pustSkupinu.count == 0L) {
                drzeno.incrementAndGet()
                (if (it.startsWith(skupina)) pustSkupinu else konec).await(30, TimeUnit.SECONDS)
            }
        }
        waitFor(10_000) { drzeno.get() >= 1 }
        clickText("Nákupy")
        waitForText("Téma: Nákupy")
        // The read POST for the topic shows the app has switched conversations while the group's
        // poll is still held.
        waitFor(10_000) { server.log.contains("POST /mobile/messenger/conversations/g-rodina-nakupy/read") }
        pustSkupinu.countDown()
        // The poller asks for the topic only after it has handled the group's answer.
        waitFor(10_000) { drzeno.get() >= 2 }
        compose.waitForIdle()
        // After the late group answer has been handled, neither the group's message nor an
        // undecryptable placeholder may appear in the topic.
        assertEquals(0, shown("Pro celou rodinu") + shown("🔒 (nešlo dešifrovat)"))
        // Releases the held topic poll so the server thread does not sit out the 30 s timeout.
        konec.countDown()
    }

    /**
     * Jana's device made the key and wrapped it only for itself: the admin's new device must not
     * make a competing key; until one is wrapped for it, it writes with the key derived from the
     * members' public keys, which Jana derives too from the key the admin's device registered.
     */
    @Test
    fun deviceWaitingForTheKeyWritesWithTheDerivedKey() {
        val jana = DruheZarizeni(apiFor("jana"))
        val cid = jana.api.createMessengerDirect("u1")
        // jana creates key version 1 and wraps it with her own public key for her device only, so
        // the app's device has no wrapped key.
        jana.api.messengerZabalKlic(cid, jana.deviceId, "u2", KlicKonverzace.zabal(KlicKonverzace.novyKlic(), jana.klice.first, cid, 1), 1)

        signIn()
        launch("hiroai://messenger")
        clickText("Jana")
        // Derived keys exist, so no waiting hint: the composer is ready.
        waitForText("Zpráva")
        send("Bez klíče")
        val zprava = cekej { jana.zpravy(cid).firstOrNull() }
        // Version 0 marks a message encrypted with the derived key, not a wrapped one.
        assertEquals(0, zprava.getInt("key_version"))
        val adminuv = jana.api.getUserKeys("u1").getJSONArray("keys").getJSONObject(0).getString("public_key_b64")
        // jana derives the same key from her private key, the first public key listed for u1 and
        // the conversation id, and that key must decrypt the message.
        val odvozeny = MessengerCrypto.deriveConversationKey(jana.klice.second, adminuv, cid)
        assertEquals("Bez klíče", MessengerCrypto.decrypt(odvozeny, zprava.getString("ciphertext_b64"), zprava.getString("nonce_b64")))
    }
}
