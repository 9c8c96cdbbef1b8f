/*
 * Runs one encrypted messenger conversation screen. Setup registers this device's public key,
 * loads the group's topics and prepares keys, then loads messages and starts a three-second poll.
 * Keys come from two places: spravce supplies a versioned conversation key, and keys derived from
 * other members' public keys are used as version 0. decrypt and sifruj choose between these, and
 * lastGoodKey remembers the derived key that last worked. Switching topics resets all key state,
 * and each load or send keeps the conversationId it started with. Attachments and voice notes are
 * uploaded first and then sent as encrypted JSON that carries the returned link.
 */
package cz.pelvimex.ai.ui.messenger

import android.app.Application
import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.MessengerConversation
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.crypto.KlicStore
import cz.pelvimex.ai.data.crypto.MessengerCrypto
import cz.pelvimex.ai.data.crypto.MessengerIdentity
import cz.pelvimex.ai.data.crypto.SpravceKlicu
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * rootConversationId is the whole group chat, and topics are other conversation ids under it.
 * memberIds is used only while the members map loaded from the server is empty.
 */
class ConversationViewModel(
    app: Application,
    internal val api: MobileApi,
    internal val rootConversationId: String,
    private val memberIds: List<String>,
) : AndroidViewModel(app) {

    /**
     * Supplies deviceId, publicKeyB64 and privateKeyB64, which are used for key registration, key
     * derivation and sends.
     */
    internal val identity = MessengerIdentity(app)
    private val spravce = SpravceKlicu(api, identity, KlicStore(app))
    /**
     * Stays empty until setup reads user_id, and also stays empty when the response has no "user"
     * object. Messages are marked fromMe by comparing sender ids with this value.
     */
    internal var myUserId: String = ""

    // Keys derived from other members' public keys, tried for messages with key version 0.
    private var convKeys: List<ByteArray> = emptyList()

    /**
     * Replaced as a whole on each successful load rather than appended to, so the poll and later
     * loads show the server's current list.
     */
    val messages = mutableStateListOf<ChatMessage>()
    var input by mutableStateOf("")
    /**
     * Starts true so the screen shows loading until setup finishes, whether setup succeeds or
     * fails.
     */
    var isLoading by mutableStateOf(true); private set
    var errorMessage by mutableStateOf<String?>(null); private set
    /**
     * Set only after keys were prepared without an exception.
     */
    var ready by mutableStateOf(false); private set
    /**
     * Non-empty only when pripravKlice found neither a conversation key nor any derived key.
     */
    var hint by mutableStateOf(""); private set

    /** Temata (sub-konverzace) aktualni skupiny. */
    val temata = mutableStateListOf<MessengerConversation>()
    /**
     * Changed only by otevriTema. Loads, sends, pins and deletes read it when they start.
     */
    var conversationId by mutableStateOf(rootConversationId); private set

    /** Probiha nahravani hlasove zpravy. */
    var isRecording by mutableStateOf(false); private set
    /** Probiha nahravani/odesilani prilohy. */
    var isUploading by mutableStateOf(false); private set

    /** Klic konverzace ve verzi [keyVersion]. */
    private var conversationKey: ByteArray? = null
    /**
     * 0 means there is no conversation key, and encryption then falls back to derived keys with
     * version 0.
     */
    var keyVersion by mutableStateOf(0); private set

    /** Uzivatel -> jmeno clena konverzace. */
    var members by mutableStateOf<Map<String, String>>(emptyMap()); private set
    /**
     * Holds only pinned messages that are also in the currently loaded list of messages.
     */
    val pins = mutableStateListOf<ChatMessage>()
    /**
     * Sent as reply_to_message_id with the next message, then cleared once that send has gone
     * through.
     */
    var replyTo by mutableStateOf<ChatMessage?>(null)

    /**
     * Work starts as soon as the view model is created, so the factory's arguments must already
     * point at the right conversation.
     */
    init { setup() }

    private fun setup() {
        viewModelScope.launch {
            try {
                // All network and key work runs on IO. Only the topic list is switched back to
                // Main, because it is snapshot state that the UI observes.
                withContext(Dispatchers.IO) {
                    val row = api.getOrCreateIdentity().optJSONObject("user")
                    myUserId = row?.optString("user_id").orEmpty()
                    // Published before the keys are prepared, so other devices can wrap keys for this
                    // one; a failed registration does not stop the setup.
                    runCatching { api.registerMessengerKey(identity.deviceId, identity.publicKeyB64) }
                    // Topics of the group; when they can't be loaded the chips stay away.
                    runCatching { api.messengerSubgroups(rootConversationId) }.getOrNull()?.let { seznam ->
                        withContext(Dispatchers.Main) {
                            temata.clear()
                            temata.addAll(seznam)
                        }
                    }
                    // Runs after the device key registration attempt inside the same IO block, so
                    // keys are ready before ready becomes true.
                    pripravKlice()
                }
                // This is reached only when identity and keys were prepared. On an exception before
                // it no load runs and polling never starts; a failed first load leaves the polling on.
                ready = true
                startPolling()
                loadMessages()
            } catch (e: Exception) {
                // Exceptions come from getOrCreateIdentity or key preparation, since the other
                // calls are wrapped in runCatching.
                errorMessage = e.message ?: "Konverzaci se nepodařilo otevřít"
            } finally {
                isLoading = false
            }
        }
    }

    /** Nacte cleny, klic konverzace a klice odvozene z verejnych klicu
     * ostatnich clenu. Blokuje — volat z Dispatchers.IO. */
    internal fun pripravKlice() {
        // The id is captured once, so members, the key pair and the derived keys all belong to the
        // same conversation even if a topic switch happens meanwhile.
        val cid = conversationId
        // A failed member lookup gives an empty map. Candidates and grupa then fall back to
        // memberIds.
        members = runCatching { api.messengerMembers(cid) }.getOrElse { emptyMap() }
        // The result pair is read as (key version, Base64 key). A failure or a null result clears
        // both, so stale keys from an earlier conversation cannot remain.
        val par = runCatching { spravce.zajisti(cid) }.getOrNull()
        if (par != null) {
            keyVersion = par.first
            conversationKey = Base64.decode(par.second, Base64.NO_WRAP)
        } else {
            keyVersion = 0
            conversationKey = null
        }
        // Verejne klice nejvyse tri dalsich clenu.
        val kandidatiPub = (if (members.isNotEmpty()) members.keys.toList() else memberIds)
            .filter { it != myUserId && it.isNotBlank() }
            .take(3)
            .flatMap { uid ->
                runCatching { api.getUserKeys(uid) }.getOrNull()?.optJSONArray("keys")
                    ?.let { pole ->
                        (0 until pole.length()).mapNotNull { j ->
                            pole.optJSONObject(j)?.optString("public_key_b64")?.takeIf { x -> x.isNotBlank() }
                        }
                    } ?: emptyList()
            }
        // Identical public keys are reduced to one before derivation. Any derivation that throws
        // is dropped instead of failing the whole preparation.
        convKeys = kandidatiPub.distinct().mapNotNull { pub ->
            runCatching { MessengerCrypto.deriveConversationKey(identity.privateKeyB64, pub, cid) }.getOrNull()
        }
        hint = if (conversationKey == null && convKeys.isEmpty())
            "Čekám na klíč konverzace — zabalí ho jiné zařízení." else ""
    }

    /** Skupina: vic nez dva clenove. */
    val grupa: Boolean get() = (if (members.isNotEmpty()) members.size else memberIds.size) > 2

    /** V otevrenem tematu odpovida i asistent. */
    val ai: Boolean get() = temata.any { it.id == conversationId && it.doAi }

    /** Vybere tema; null je cely chat (korenova konverzace). */
    fun selectTema(id: String?) = otevriTema(id ?: rootConversationId)

    /** Prepne na tema [id] a nacte jeho klice a zpravy. */
    fun otevriTema(id: String) {
        // Reopening the current conversation is a no-op, so keys and messages are not needlessly
        // cleared and reloaded.
        if (id == conversationId) return
        conversationId = id
        // State is cleared synchronously before the launch. Until new keys arrive, no old message,
        // conversation key or derived key from the previous topic can be shown or used.
        messages.clear()
        conversationKey = null
        keyVersion = 0
        convKeys = emptyList()
        // lastGoodKey must also be reset, because a derived key is tied to the conversation id it
        // was derived with.
        lastGoodKey = null
        // The poll is not restarted here. It reads conversationId on each round, so it follows the
        // new topic on its own.
        viewModelScope.launch {
            isLoading = true
            try {
                withContext(Dispatchers.IO) {
                    pripravKlice()
                }
                loadMessages()
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Holds the key object itself, not a copy. decrypt relies on this identity when it leaves that
     * key out of the remaining derived keys.
     */
    private var lastGoodKey: ByteArray? = null

    private fun decrypt(cipher: String, nonce: String, verze: Int): String? {
        // Zpravy s verzi > 0 jsou sifrovane klicem konverzace te verze; verze 0
        // zkousi odvozene klice, naposledy uspesny jako prvni.
        if (verze > 0) {
            // The cached key is reused only when the version matches. Other versions are requested
            // from spravce, and a blank answer means the message cannot be decrypted.
            val klic = if (verze == keyVersion) conversationKey else
                spravce.klicVerze(conversationId, verze).takeIf { it.isNotBlank() }
                    ?.let { Base64.decode(it, Base64.NO_WRAP) }
            return klic?.let { runCatching { MessengerCrypto.decrypt(it, cipher, nonce) }.getOrNull() }
        }
        // Example: with derived keys [A, B, C] and lastGoodKey B, the order tried is B, A, C. The
        // first key that decrypts becomes the next lastGoodKey. If every key fails, the result is
        // null.
        val poradi = (listOfNotNull(lastGoodKey) + convKeys.filter { it !== lastGoodKey })
        for (key in poradi) {
            runCatching { MessengerCrypto.decrypt(key, cipher, nonce) }.getOrNull()?.let {
                lastGoodKey = key
                return it
            }
        }
        return null
    }

    private suspend fun loadMessages() {
        val root = conversationId
        // The list request is made with the id captured at the start, so the results can be
        // checked against a topic switch later on.
        val res = withContext(Dispatchers.IO) { api.listMessengerMessages(root, 120) }
        val arr = res.optJSONArray("messages") ?: return
        val out = mutableListOf<ChatMessage>()
        for (i in 0 until arr.length()) {
            val m = arr.optJSONObject(i) ?: continue
            val druh = m.optString("message_type", "text")
            // A message is skipped when its type is "deleted" or when it has a non-null
            // deleted_at.
            if (druh == "deleted" || !m.isNull("deleted_at") && m.has("deleted_at")) continue
            val cipher = m.optString("ciphertext_b64")
            val nonce = m.optString("nonce_b64")
            if (cipher.isBlank() || nonce.isBlank()) continue
            // A failed decryption still produces a visible entry with a lock placeholder instead
            // of hiding the message.
            val plain = decrypt(cipher, nonce, m.optInt("key_version", 0))
                ?: "🔒 (nešlo dešifrovat)"
            // U priloh je desifrovany text JSON s popisem souboru.
            var priloha: Priloha? = null
            if (druh in PRILOHY) {
                // Only attachment types are parsed, and only JSON that has "odkaz" counts. A
                // placeholder or broken JSON leaves priloha null, and the raw text is shown
                // instead.
                priloha = runCatching { JSONObject(plain) }.getOrNull()?.takeIf { it.has("odkaz") }
                    ?.let { j ->
                        Priloha(
                            j.optString("nazev", "soubor"), j.optLong("velikost", 0L),
                            j.optString("mime"), j.optString("odkaz"),
                            j.optInt("trvani_s", 0),
                        )
                    }
            }
            // Example: a message without message_id at position 4 gets id "4". An empty
            // sender_name falls back to the name in the members map, then to an empty string.
            out += ChatMessage(
                m.optString("message_id", i.toString()),
                m.optString("sender_user_id") == myUserId,
                plain, m.optString("created_at"),
                m.optString("sender_name").ifBlank { members[m.optString("sender_user_id")] ?: "" },
                druh,
                priloha,
                m.optString("reply_to_message_id"),
            )
        }
        // Failures are ignored, and the pin list is then treated as empty. The response is read
        // from "items" first, then from "pins", and blank ids are dropped.
        val prip = runCatching { withContext(Dispatchers.IO) { api.messengerPins(root) } }.getOrNull()
        val prilep = prip?.let {
            val pole = it.optJSONArray("items") ?: it.optJSONArray("pins")
            (0 until (pole?.length() ?: 0)).mapNotNull { j -> pole?.optJSONObject(j)?.optString("message_id")?.takeIf { s -> s.isNotBlank() } }
        } ?: emptyList()
        // Snapshot lists are changed only on Main, even when the poll runs this function from IO.
        withContext(Dispatchers.Main) {
            // A load for a topic the user has left since is dropped.
            if (root != conversationId) return@withContext
            messages.clear()
            messages.addAll(out)
            pins.clear()
            pins.addAll(out.filter { it.id in prilep })
        }
        // A conversation is marked read only if it is still open. Failures are ignored so they do
        // not break a load that otherwise succeeded.
        if (root == conversationId) {
            runCatching { withContext(Dispatchers.IO) { api.markMessengerRead(root) } }
        }
    }

    // Background poll so new incoming messages appear without manual refresh.
    private var pollJob: Job? = null
    /**
     * Any earlier job is cancelled first, so only one poll loop can run at a time.
     */
    private fun startPolling() {
        pollJob?.cancel()
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes before the load because setup calls loadMessages itself right
                // after this.
                delay(3000)
                // A failed round is swallowed and the loop keeps going. Only cancellation through
                // the scope or onCleared ends it.
                try { loadMessages() } catch (e: Exception) {
                    // dalsi pokus v pristim kole
                }
            }
        }
    }

    /** Zasifruje [obsah] klicem konverzace; bez nej odvozenym klicem s verzi 0.
     * Bez jakehokoli klice vraci null. */
    private fun sifruj(obsah: String): Triple<String, String, Int>? {
        // The conversation key wins whenever there is one, and its keyVersion goes with the
        // ciphertext.
        conversationKey?.let {
            val (c, n) = MessengerCrypto.encrypt(it, obsah)
            return Triple(c, n, keyVersion)
        }
        // Without a conversation key, the derived key that last decrypted something is preferred,
        // then the first derived key. Version 0 tells readers to try derived keys.
        val klic = lastGoodKey ?: convKeys.firstOrNull() ?: return null
        val (c, n) = MessengerCrypto.encrypt(klic, obsah)
        return Triple(c, n, 0)
    }

    /** Zasifruje obsah a odesle ho jako zpravu typu [druh]: text, nebo popis
     * prilohy. Vraci false, kdyz chybi klic konverzace. */
    private suspend fun odesliObsah(obsah: String, druh: String): Boolean {
        // The conversation is captured before encryption, so the message goes to the conversation
        // that was open when sending began.
        val cid = conversationId
        val sifr = withContext(Dispatchers.IO) {
            // Keys are prepared again only when none exist at all, which covers the case where
            // another device wrapped the key after setup.
            if (conversationKey == null && convKeys.isEmpty()) pripravKlice()
            sifruj(obsah)
        }
        // Nothing is sent when no key exists, so no unencrypted content reaches the server.
        if (sifr == null) {
            errorMessage = "Nemám klíč konverzace — server plaintext nepřijme."
            return false
        }
        val odpovedNa = replyTo?.id ?: ""
        withContext(Dispatchers.IO) {
            // Each call uses a fresh random UUID. Exceptions from this call propagate to the
            // caller, and replyTo is then kept.
            api.sendMessengerMessage(cid, sifr.first, sifr.second, druh, UUID.randomUUID().toString(), identity.deviceId, sifr.third, odpovedNa)
        }
        replyTo = null
        // The conversation reloads right after a send so the new message shows without waiting for
        // the poll.
        loadMessages()
        return true
    }

    fun send() {
        val text = input.trim()
        if (text.isEmpty()) return
        // The input is cleared at once and restored if there was no key or the send threw, so
        // typed text is not lost.
        input = ""
        viewModelScope.launch {
            try {
                if (!odesliObsah(text, "text")) input = text
            } catch (e: Exception) {
                errorMessage = e.message ?: "Zprávu se nepodařilo odeslat"
                input = text
            }
        }
    }

    /** Nahraje vybrany soubor a posle jeho popis s odkazem jako sifrovanou zpravu. */
    fun sendAttachment(uri: Uri) {
        viewModelScope.launch {
            isUploading = true
            try {
                val ctx = getApplication<Application>()
                // The whole file is read into memory on IO before the upload.
                val (nazev, bajty, mime) = withContext(Dispatchers.IO) { nactiSoubor(ctx, uri) }
                val druh = typPodle(nazev, mime)
                val vysledek = withContext(Dispatchers.IO) { api.uploadMessengerFile(nazev, bajty, mime) }
                val odkaz = vysledek.optString("odkaz")
                // A response without a link is treated as a failure. The error shows up to 120
                // characters of the "error" field, or of the whole response when that field is
                // missing.
                if (odkaz.isBlank()) {
                    errorMessage = "Soubor se nenahrál: ${vysledek.optString("error", vysledek.toString()).take(120)}"
                    return@launch
                }
                // Name, size and MIME type come from the server's response when it has them, and
                // otherwise from the local file. The resulting JSON is what loadMessages parses
                // back into a Priloha.
                val priloha = JSONObject()
                    .put("nazev", vysledek.optString("nazev", nazev))
                    .put("velikost", vysledek.optLong("velikost", bajty.size.toLong()))
                    .put("mime", vysledek.optString("mime", mime))
                    .put("odkaz", odkaz)
                // Its false result is not checked here, because odesliObsah already sets
                // errorMessage when there is no key.
                odesliObsah(priloha.toString(), druh)
            } catch (e: Exception) {
                errorMessage = e.message ?: "Přílohu se nepodařilo poslat"
            } finally {
                isUploading = false
            }
        }
    }

    /** Tlacitko mikrofonu: prvni dotyk nahrava, druhy odesle hlasovku. */
    fun toggleRecording() {
        // The same method starts and stops recording, depending on isRecording.
        if (isRecording) {
            stopRecording()
            return
        }
        var rec: MediaRecorder? = null
        try {
            val ctx = getApplication<Application>()
            // Each recording gets its own cache file, named with the current milliseconds.
            val cil = File(ctx.cacheDir, "hlas_${System.currentTimeMillis()}.m4a")
            // This records AAC at 64 kbit/s and 44.1 kHz in an MPEG-4 container, which matches the
            // "audio/mp4" type used on upload.
            rec = MediaRecorder()
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(64_000)
            rec.setAudioSamplingRate(44_100)
            rec.setOutputFile(cil.absolutePath)
            rec.prepare()
            rec.start()
            // State is stored only after start succeeds, so a failed start leaves no recorder
            // behind for stopRecording.
            recorder = rec
            recFile = cil
            recStart = System.currentTimeMillis()
            isRecording = true
        } catch (e: Exception) {
            // The partly set-up recorder is released so the microphone is not kept open after a
            // failure.
            runCatching { rec?.release() }
            errorMessage = "Mikrofon: ${e.message ?: "nejde nahrávat"}"
            isRecording = false
        }
    }

    private var recorder: MediaRecorder? = null
    private var recFile: File? = null
    private var recStart = 0L

    private fun stopRecording() {
        val rec = recorder ?: return
        // MediaRecorder.stop throws when no valid data was recorded, for example after a very
        // short tap. That is ignored here, and the file checks below decide what happens next.
        runCatching { rec.stop() }
        runCatching { rec.release() }
        recorder = null
        isRecording = false
        val cil = recFile ?: return
        // Whole seconds are truncated. Example: 1999 ms gives 1 and the note is sent, while 900 ms
        // gives 0 and the file is deleted without sending.
        val trvani = ((System.currentTimeMillis() - recStart) / 1000).toInt()
        if (trvani < 1 || !cil.exists()) {
            cil.delete()
            return
        }
        viewModelScope.launch {
            isUploading = true
            try {
                val bajty = withContext(Dispatchers.IO) { cil.readBytes() }
                val vysledek = withContext(Dispatchers.IO) { api.uploadMessengerFile(cil.name, bajty, "audio/mp4") }
                val odkaz = vysledek.optString("odkaz")
                if (odkaz.isBlank()) {
                    errorMessage = "Hlasová zpráva se nenahrála."
                    return@launch
                }
                // trvani_s is included only for voice notes, and loadMessages reads it with a
                // default of 0.
                val priloha = JSONObject()
                    .put("nazev", cil.name)
                    .put("velikost", bajty.size)
                    .put("mime", "audio/mp4")
                    .put("odkaz", odkaz)
                    .put("trvani_s", trvani)
                odesliObsah(priloha.toString(), "voice")
            } catch (e: Exception) {
                errorMessage = e.message
            } finally {
                isUploading = false
                // The cache file is deleted whether the upload and send succeeded or not.
                cil.delete()
            }
        }
    }

    fun clearError() { errorMessage = null }

    /** Pripne nebo odepne zpravu. */
    fun pripni(msg: ChatMessage, pin: Boolean = true) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.pinMessengerMessage(conversationId, msg.id, pin) }
                loadMessages()
            } catch (e: Exception) {
                errorMessage = e.message
            }
        }
    }

    /** Smaze zpravu. */
    fun smaz(msg: ChatMessage) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { api.deleteMessengerMessage(conversationId, msg.id) }
                loadMessages()
            } catch (e: Exception) {
                errorMessage = e.message
            }
        }
    }

    fun odpovedet(msg: ChatMessage) { replyTo = msg }

    /** Id zpravy, ktera se prave cte nahlas, a jeji prehravac. */
    var cteneId by mutableStateOf(""); private set
    private var prehravacCteni: MediaPlayer? = null

    /**
     * Safe to call when nothing is playing. It also clears cteneId, which marks the message
     * currently read aloud.
     */
    fun zastavCteni() {
        runCatching { prehravacCteni?.stop() }
        runCatching { prehravacCteni?.release() }
        prehravacCteni = null
        cteneId = ""
    }

    /** Precte zpravu nahlas. */
    fun precti(msg: ChatMessage) {
        // Any earlier playback is stopped first, so only one message is read aloud at a time.
        zastavCteni()
        // A message without text falls back to its attachment name. Example: an image named
        // foto.jpg is read as "Příloha: foto.jpg".
        val text = msg.text.ifBlank { msg.priloha?.nazev?.let { "Příloha: $it" }.orEmpty() }
        if (text.isBlank()) {
            errorMessage = "Tahle zpráva nemá co číst."
            return
        }
        // U cizich zprav se pred text predradi jmeno odesilatele.
        val odesilatel = msg.senderName.trim()
        val co = if (odesilatel.isNotBlank() && !msg.fromMe) "$odesilatel píše: $text" else text
        // cteneId is set before the speech request, so the message shows as being read while the
        // audio loads.
        cteneId = msg.id
        viewModelScope.launch {
            try {
                // The result is used as (audio bytes, file extension). Null means no audio came
                // back.
                val zvuk = withContext(Dispatchers.IO) { api.messengerSpeech(co) }
                if (zvuk == null) {
                    cteneId = ""
                    errorMessage = "Hlas se nepodařilo získat."
                    return@launch
                }
                val soubor = withContext(Dispatchers.IO) {
                    // The file name is fixed apart from the extension, so each reading overwrites
                    // the previous audio file.
                    File(getApplication<Application>().cacheDir, "cteni.${zvuk.second}")
                        .apply { writeBytes(zvuk.first) }
                }
                val player = MediaPlayer()
                prehravacCteni = player
                player.setDataSource(soubor.absolutePath)
                player.setOnCompletionListener { zastavCteni() }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                player.setOnErrorListener { _, _, _ -> zastavCteni(); true }
                player.prepare()
                player.start()
            } catch (e: Exception) {
                cteneId = ""
                errorMessage = e.message
            }
        }
    }

    /**
     * Polling, the microphone and playback are released here, so nothing keeps running after the
     * screen's view model is gone.
     */
    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
        runCatching { recorder?.release() }
        zastavCteni()
    }

    companion object {
        /** Typy zprav, jejichz obsah je JSON s popisem prilohy. */
        val PRILOHY = setOf("image", "video", "audio", "voice", "file", "table")

        fun typPodle(nazev: String, mime: String): String {
            val s = nazev.lowercase()
            return when {
                // The extension is checked before the MIME type. Example: "Report.CSV" with
                // image/png gives "table".
                s.endsWith(".csv") || s.endsWith(".xlsx") || s.endsWith(".xls") ||
                    s.endsWith(".ods") || s.endsWith(".tsv") -> "table"
                mime.startsWith("image/") -> "image"
                mime.startsWith("video/") -> "video"
                mime.startsWith("audio/") -> "audio"
                else -> "file"
            }
        }

        /** Nacte soubor z content uri: nazev, bajty a MIME typ. */
        fun nactiSoubor(ctx: Context, uri: Uri): Triple<String, ByteArray, String> {
            // The defaults are "soubor" when there is no display name, application/octet-stream
            // when the type is unknown, and empty bytes when no stream opens.
            var nazev = "soubor"
            ctx.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.let { nazev = it }
            }
            val mime = ctx.contentResolver.getType(uri) ?: "application/octet-stream"
            val bajty = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: byteArrayOf()
            return Triple(nazev, bajty, mime)
        }

        /**
         * Every call to create builds a ConversationViewModel with these arguments, whatever
         * modelClass is asked for.
         */
        fun factory(
            app: Application, api: MobileApi, conversationId: String, memberIds: List<String>,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ConversationViewModel(app, api, conversationId, memberIds) as T
        }
    }
}
