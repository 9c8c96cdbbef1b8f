/*
 * Holds the chat screen's state as Compose-observable properties and drives it with coroutines in
 * viewModelScope, doing network and file work on Dispatchers.IO and writing the results back
 * afterwards. Sending shows an optimistic user message, calls the API, appends the reply, then
 * reloads the thread and merges it. A failed send rolls the message back into the draft, or into
 * the offline outbox when the error is an offline one. A send may start polling a codegen job and
 * may chain further multipass steps through maybeAutoContinueMultipass, capped per manual turn.
 * Errors from all paths go through handleApiError, which also runs the unauthorized callback.
 */
package cz.pelvimex.ai.ui.chat

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.ChatMessage
import cz.pelvimex.ai.data.api.ChatPendingAttachment
import cz.pelvimex.ai.data.api.ChatThread
import cz.pelvimex.ai.data.api.CodegenJobUi
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.MultipassUi
import cz.pelvimex.ai.data.api.OfflineOutbox
import cz.pelvimex.ai.data.api.isOfflineError
import cz.pelvimex.ai.data.api.mergeChatAfterSend
import cz.pelvimex.ai.data.device.DeviceSession
import cz.pelvimex.ai.voice.WavAudioRecorder
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Takes the API, the offline outbox and a callback run whenever a call reports Unauthorized;
 * create it through factory so a ViewModelProvider can supply these.
 */
class ChatViewModel(
    internal val api: MobileApi,
    private val outbox: OfflineOutbox,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    var threads by mutableStateOf<List<ChatThread>>(emptyList())
        private set
    var messages by mutableStateOf<List<ChatMessage>>(emptyList())
        private set
    var activeThreadId by mutableStateOf<String?>(null)
        private set
    var draft by mutableStateOf("")
    var isLoadingThreads by mutableStateOf(false)
        private set
    var isLoadingMessages by mutableStateOf(false)
        private set
    var isSending by mutableStateOf(false)
        private set
    /**
     * Progress text shown during a send; the narrator feeds it only while isSending is true, and
     * the send's finally block clears it.
     */
    var liveDecisionLine by mutableStateOf<String?>(null)
        internal set
    var isUploadingAttachment by mutableStateOf(false)
        private set
    var isVoiceBusy by mutableStateOf(false)
        private set
    /**
     * Publicly settable, and also used for success notices such as sent feedback and flushed
     * outbox messages, not only for errors.
     */
    var errorMessage by mutableStateOf<String?>(null)
    var outboxCount by mutableIntStateOf(0)
        private set
    /**
     * Set only when a send that began without a thread comes back with one;
     * consumeThreadNavigation reads and clears it, so the UI navigates once.
     */
    var threadNavigationRequest by mutableStateOf<String?>(null)
        private set

    /**
     * Uploaded attachments waiting for the next send: removed by jobId, cleared when a send starts
     * and restored if that send fails.
     */
    val pendingAttachments = mutableStateListOf<ChatPendingAttachment>()
    var multipassPlan by mutableStateOf<MultipassUi?>(null)
        private set
    var codegenJob by mutableStateOf<CodegenJobUi?>(null)
        private set
    var codegenDeployBusy by mutableStateOf(false)
        private set
    var codegenDeployStatus by mutableStateOf<String?>(null)
        private set

    /**
     * Incremented by every loadMessages call; a load applies its result, its error and its loading
     * flag only if no newer load has started since.
     */
    private var messagesLoadGeneration = 0
    /** Omezení automatických „ano, pokračuj“ v jednom tahu. */
    private var multipassAutoBurst = 0
    /**
     * The coroutine animating liveDecisionLine for the current send; it is cancelled before a new
     * one starts and in the send's finally block.
     */
    private var decisionNarratorJob: Job? = null

    /**
     * Reads the outbox size once, so the counter is right before any flush runs.
     */
    init {
        refreshOutboxCount()
    }

    fun refreshOutboxCount() {
        outboxCount = outbox.count()
    }

    fun clearError() {
        errorMessage = null
    }

    fun consumeThreadNavigation(): String? {
        val id = threadNavigationRequest
        threadNavigationRequest = null
        return id
    }

    /**
     * Resets to an unsent chat with no thread id, so the next send creates a thread. A load still
     * in flight is then dropped, because its activeThreadId check no longer matches.
     * codegenDeployStatus and the busy flags are left as they are.
     */
    fun openNewChat() {
        activeThreadId = null
        messages = emptyList()
        draft = ""
        pendingAttachments.clear()
        multipassPlan = null
        codegenJob = null
        threadNavigationRequest = null
        clearError()
    }

    fun openThread(threadId: String) {
        val id = threadId.trim()
        // A blank id and the literal "new" both mean no thread and open a fresh chat.
        if (id.isEmpty() || id == "new") {
            openNewChat()
            return
        }
        // Unlike openNewChat, this keeps multipassPlan and codegenJob.
        activeThreadId = id
        draft = ""
        pendingAttachments.clear()
        clearError()
        loadMessages(id)
    }

    fun removeAttachment(attachment: ChatPendingAttachment) {
        pendingAttachments.removeAll { it.jobId == attachment.jobId }
    }

    /**
     * Ignored while another upload or a send runs. Reads the content on IO and uploads it with the
     * current thread id (null for a new chat) and the trimmed draft. The returned attachment is
     * then stored with the local name, uri and image flag replacing the server's values.
     */
    fun attachFile(context: Context, uri: Uri) {
        if (isUploadingAttachment || isSending) return
        viewModelScope.launch {
            isUploadingAttachment = true
            clearError()
            try {
                val (bytes, fileName, mimeType) = withContext(Dispatchers.IO) { readUriBytes(context, uri) }
                // Example: "scan.HEIC" with MIME application/octet-stream counts as an image
                // through its lowercased extension. A name without a dot gives an empty extension,
                // so only the MIME check applies.
                val isImage = mimeType.lowercase().startsWith("image/") ||
                    fileName.substringAfterLast('.', "").lowercase() in setOf(
                        "jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif",
                    )
                val uploaded = withContext(Dispatchers.IO) {
                    api.uploadChatAttachment(activeThreadId, bytes, fileName, mimeType, draft.trim())
                }
                pendingAttachments.add(
                    uploaded.copy(
                        filename = fileName,
                        localUri = uri.toString(),
                        isImage = isImage,
                    ),
                )
            } catch (ex: Exception) {
                handleApiError(ex, "Nahrání přílohy selhalo")
            } finally {
                isUploadingAttachment = false
            }
        }
    }

    fun loadThreads(selectFirstIfNone: Boolean = false) {
        viewModelScope.launch {
            isLoadingThreads = true
            clearError()
            try {
                val loaded = withContext(Dispatchers.IO) { api.listThreads() }
                threads = loaded
                // Opens the first thread only when asked to and nothing is open; an empty list
                // leaves the screen on a new chat.
                if (selectFirstIfNone && activeThreadId == null && loaded.isNotEmpty()) {
                    openThread(loaded.first().id)
                }
            } catch (ex: Exception) {
                handleApiError(ex, "Nepodařilo se načíst vlákna")
            } finally {
                isLoadingThreads = false
            }
        }
    }

    fun loadMessages(threadId: String) {
        val id = threadId.trim()
        if (id.isEmpty() || id == "new") return
        // Bumping the generation before launching marks every earlier load as stale.
        val generation = ++messagesLoadGeneration
        activeThreadId = id
        viewModelScope.launch {
            isLoadingMessages = true
            clearError()
            try {
                val loaded = withContext(Dispatchers.IO) { api.loadThread(id) }
                // The result is also dropped if the user switched threads or a send started
                // meanwhile; the send reloads and merges the thread itself afterwards.
                if (generation == messagesLoadGeneration && activeThreadId == id && !isSending) {
                    messages = loaded
                }
            } catch (ex: Exception) {
                if (generation == messagesLoadGeneration) {
                    handleApiError(ex, "Nepodařilo se načíst zprávy")
                }
            } finally {
                // A stale load leaves the flag to the newer load, which clears it itself.
                if (generation == messagesLoadGeneration) {
                    isLoadingMessages = false
                }
            }
        }
    }

    /**
     * Any failure gives false, but only Unauthorized also runs the callback, so an offline check
     * returns false without signing out.
     */
    suspend fun validateSession(): Boolean = try {
        withContext(Dispatchers.IO) { api.me() }
        true
    } catch (ex: Exception) {
        if (ex is MobileApiException.Unauthorized) {
            onUnauthorized()
        }
        false
    }

    /**
     * Refreshes the counter whatever the count is, and reloads the thread list only if something
     * was sent. An exception from flush propagates to the caller.
     */
    suspend fun flushOutboxOnStart(): Int {
        val flushed = withContext(Dispatchers.IO) { outbox.flush(api) }
        refreshOutboxCount()
        if (flushed > 0) {
            loadThreads()
        }
        return flushed
    }

    fun onNetworkRestored() {
        viewModelScope.launch {
            val flushed = flushOutboxOnStart()
            if (flushed > 0) {
                errorMessage = "Odesláno $flushed zpráv z offline fronty"
            }
        }
    }

    fun sendMessage() {
        val text = draft.trim()
        val attachments = pendingAttachments.toList()
        if ((text.isEmpty() && attachments.isEmpty()) || isSending) return
        // Attachments without text get a default prompt: the photo prompt if any attachment is an
        // image, otherwise the document prompt.
        val outGoing = when {
            text.isNotBlank() -> text
            attachments.any { it.isImage } ->
                "Analyzuj přiloženou fotku — technicky i vizuálně (kompozice, barvy, vhodné použití)."
            else -> "Analyzuj přiložený dokument — shrň obsah a hlavní body."
        }
        // Captured now, so the API call, the outbox entry and the navigation check all use the
        // thread the send began in, even if the user opens another thread meanwhile.
        val threadBefore = activeThreadId
        val timestamp = Instant.now().toString()
        // The optimistic user message takes the next index and the assistant reply the one after.
        // With 4 messages shown, they get sortIndex 4 and 5.
        val nextIndex = messages.size
        // Example: a.pdf and b.png give " 📎 a.pdf, b.png" (joinToString's default separator). This
        // suffix is only appended to the shown text; the API receives outGoing alone.
        val attachedDescription = if (attachments.isNotEmpty()) {
            " 📎 " + attachments.joinToString { it.filename }
        } else {
            ""
        }
        // The unique local id lets the failure path remove exactly this message.
        val optimistic = ChatMessage(
            id = "local-user-${System.currentTimeMillis()}",
            role = "user",
            text = outGoing + attachedDescription,
            createdAt = timestamp,
            sortIndex = nextIndex,
        )
        messages = messages + optimistic
        draft = ""
        pendingAttachments.clear()
        isSending = true
        clearError()
        liveDecisionLine = "Zpracovávám dotaz…"
        decisionNarratorJob?.cancel()
        // The narrator runs concurrently with the request and is cancelled when the send finishes
        // either way.
        decisionNarratorJob = viewModelScope.launch {
            narrateDecision(outGoing) { liveDecisionLine = it }
        }
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    api.sendChat(
                        threadId = threadBefore,
                        text = outGoing,
                        attachments = attachments,
                    )
                }
                // A blank answer is replaced with a fixed notice, so the user always sees an
                // assistant bubble.
                val reply = result.answer.ifBlank {
                    "Dotaz jsem přijal, ale odpověď se nepodařilo zobrazit. Zkuste odeslat znovu — server běží v režimu záruky doručení."
                }
                val threadId = result.threadId
                multipassPlan = result.multipassUi
                codegenJob = result.codegenJob
                // Polling runs in its own coroutine, so this send continues at once; a job with no
                // id or a blank id is shown but not polled.
                result.codegenJob?.jobId?.takeIf { it.isNotBlank() }?.let { pollCodegenJob(it) }
                // The server's thread id wins. If it is missing or blank, the starting thread is
                // kept; a new chat whose response has no thread id stays without one.
                val resolvedThread = threadId?.trim()?.takeIf { it.isNotEmpty() } ?: threadBefore?.trim()?.takeIf { it.isNotEmpty() }
                if (resolvedThread != null) {
                    activeThreadId = resolvedThread
                    // Only a send that started without a thread asks the UI to navigate.
                    if (threadBefore.isNullOrBlank()) {
                        threadNavigationRequest = resolvedThread
                    }
                }
                if (reply.isNotBlank()) {
                    messages = messages + ChatMessage(
                        id = "local-assistant-${System.currentTimeMillis()}",
                        role = "assistant",
                        text = reply,
                        createdAt = timestamp,
                        sortIndex = nextIndex + 1,
                    )
                }
                resolvedThread?.let { id ->
                    // The message is sent by now: a failed refresh keeps the reply shown and puts
                    // nothing back into the draft or the offline queue.
                    try {
                        val fresh = withContext(Dispatchers.IO) { api.loadThread(id) }
                        messages = mergeChatAfterSend(messages, fresh)
                    } catch (_: MobileApiException) {
                    }
                }
                // Refreshes the thread list so a new or reordered thread appears.
                loadThreads()
            } catch (ex: Exception) {
                // The draft gets back the typed text, not the default prompt, so a send with only
                // attachments restores an empty draft with the attachments.
                messages = messages.filterNot { it.id == optimistic.id }
                draft = text
                pendingAttachments.addAll(attachments)
                val offline = ex.isOfflineError()
                if (offline) {
                    // Only the text and the starting thread id are queued; attachments are not
                    // part of the entry and stay in pendingAttachments.
                    outbox.enqueue(threadBefore, outGoing)
                    refreshOutboxCount()
                    // outboxCount is read after the refresh, so the notice shows the new queue
                    // size.
                    errorMessage = "Offline — zpráva uložena do fronty ($outboxCount)"
                } else {
                    handleApiError(ex, "Odeslání selhalo")
                }
                // Skips the auto-continue below; the finally block still runs first.
                return@launch
            } finally {
                decisionNarratorJob?.cancel()
                decisionNarratorJob = null
                liveDecisionLine = null
                isSending = false
            }
            // Only after a successful send, once isSending is reset; the next step's send would
            // be ignored while this one still counts as in flight.
            maybeAutoContinueMultipass()
        }
    }

    /**
     * Polls every 3 seconds for at most 120 rounds, about 6 minutes, storing each returned job in
     * codegenJob. Once the job reports inactive, it toasts if the job is done, merges the thread's
     * messages, tries the next multipass step and stops. If the job is still active after 120
     * rounds, polling ends without any notice.
     */
    private fun pollCodegenJob(jobId: String) {
        viewModelScope.launch {
            var lastNotified = false
            repeat(120) {
                delay(3000)
                // A failed poll (offline, server error) counts like a null round instead of
                // crashing the app.
                val job = try {
                    withContext(Dispatchers.IO) { api.getCodegenJob(jobId) }
                } catch (_: MobileApiException) {
                    null
                }
                // return@repeat only skips to the next round.
                if (job == null) return@repeat
                codegenJob = job
                if (!job.active) {
                    // Only status "done" toasts. A non-blank notification text is preferred;
                    // otherwise a title is built from the job title, with a fixed fallback name.
                    if (!lastNotified && job.status == "done") {
                        lastNotified = true
                        val title = job.notification?.takeIf { it.isNotBlank() }
                            ?: "Kód hotový: ${job.title.ifBlank { "SENTRA Code" }}"
                        DeviceSession.showToast(title)
                    }
                    activeThreadId?.let { tid ->
                        try {
                            val fresh = withContext(Dispatchers.IO) { api.loadThread(tid) }
                            messages = mergeChatAfterSend(messages, fresh)
                        } catch (_: MobileApiException) {
                            // The history stays as it is; the next open of the thread reloads it.
                        }
                    }
                    // A finished job may unblock the next multipass step.
                    maybeAutoContinueMultipass()
                    return@launch
                }
            }
        }
    }

    /**
     * A manual continue resets the burst counter, giving automatic chaining a fresh allowance of
     * 12 sends.
     */
    fun continueMultipass() {
        multipassAutoBurst = 0
        draft = "ano, pokračuj na další krok"
        sendMessage()
    }

    /**
     * Always sends a "down" rating with at most the first 500 characters of the message text.
     */
    fun submitMessageFeedback(message: ChatMessage) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.submitLearningFeedback(activeThreadId, message.id, "down", message.text.take(500))
                }
                errorMessage = "Feedback odeslán — díky"
            } catch (ex: Exception) {
                handleApiError(ex, "Feedback selhal")
            }
        }
    }

    /**
     * The SSH variants prepare the folder first; the deploy runs only if preparation does not
     * throw, and the deploy's JSON becomes the status.
     */
    fun deployCodegenDryRun() = runCodegenDeploy("SSH dry-run…") { folder ->
        api.prepareCodegenDeploy(folder)
        api.deployCodegenSsh(folder, dryRun = true)
    }

    fun deployCodegenSshProd() = runCodegenDeploy("SSH prod deploy…") { folder ->
        api.prepareCodegenDeploy(folder)
        api.deployCodegenSsh(folder, dryRun = false)
    }

    fun deployCodegenPaasDryRun() = runCodegenDeploy("PaaS dry-run…") { folder ->
        api.deployCodegenPaas(folder, dryRun = true, prod = false)
    }

    fun deployCodegenPaasProd() = runCodegenDeploy("PaaS produkce…") { folder ->
        api.deployCodegenPaas(folder, dryRun = false, prod = true)
    }

    /**
     * The Gradle task name is passed to the API as given.
     */
    fun buildCodegenApk() = runCodegenDeploy("Gradle assembleRelease…") { folder ->
        api.buildCodegenAndroid(folder, "assembleRelease")
    }

    fun buildCodegenAab() = runCodegenDeploy("Gradle bundleRelease…") { folder ->
        api.buildCodegenAndroid(folder, "bundleRelease")
    }

    fun exportCodegenCi() = runCodegenDeploy("Export CI workflow…") { folder ->
        api.exportCodegenCi(folder)
    }

    /**
     * Needs the current codegen job's folderPath; a missing or blank one sets a status and runs
     * nothing. A second action while one runs is ignored. The progress text doubles as the success
     * fallback: "SSH dry-run…" becomes "SSH dry-run OK".
     */
    private fun runCodegenDeploy(
        progress: String,
        block: suspend (String) -> JSONObject,
    ) {
        val folder = codegenJob?.folderPath?.trim().orEmpty()
        if (folder.isBlank()) {
            codegenDeployStatus = "Chybí folder_path z codegen jobu"
            return
        }
        if (codegenDeployBusy) return
        viewModelScope.launch {
            codegenDeployBusy = true
            codegenDeployStatus = progress
            try {
                val result = withContext(Dispatchers.IO) { block(folder) }
                codegenDeployStatus = formatCodegenDetail(result, progress.replace("…", " OK"))
            } catch (ex: Exception) {
                // The status keeps at most 200 characters of the error, and errorMessage is set as
                // well.
                codegenDeployStatus = ex.message?.take(200) ?: "Akce selhala"
                handleApiError(ex, "Codegen akce selhala")
            } finally {
                codegenDeployBusy = false
            }
        }
    }

    /**
     * optString returns an empty string for a missing key, so the first non-blank of message and
     * then detail wins. A hint alone is appended to the fallback, e.g. "PaaS dry-run OK — run
     * migrate".
     */
    private fun formatCodegenDetail(json: JSONObject, fallbackOk: String): String {
        val msg = json.optString("message")
        if (msg.isNotBlank()) return msg
        val detail = json.optString("detail")
        if (detail.isNotBlank()) return detail
        val hint = json.optString("hint")
        if (hint.isNotBlank()) return "$fallbackOk — $hint"
        return fallbackOk
    }

    /**
     * Also blocked during sends and uploads. Records on IO and sends the WAV as base64 without
     * line breaks. The text is appended after the trimmed draft with one space: draft "Hello "
     * plus "world" gives "Hello world".
     */
    fun dictateVoice() {
        if (isVoiceBusy || isSending || isUploadingAttachment) return
        viewModelScope.launch {
            isVoiceBusy = true
            clearError()
            try {
                val wav = withContext(Dispatchers.IO) { recordVoice() }
                val text = withContext(Dispatchers.IO) { api.transcribeVoiceAudio(Base64.encodeToString(wav, Base64.NO_WRAP)) }
                if (text.isBlank()) {
                    errorMessage = "Nepodařilo se rozpoznat řeč"
                } else {
                    draft = if (draft.isBlank()) text else "${draft.trimEnd()} $text"
                }
            } catch (ex: Exception) {
                handleApiError(ex, "Diktování selhalo")
            } finally {
                isVoiceBusy = false
            }
        }
    }

    /** Shows the narrator's lines while the send is in flight; lines after it ends are dropped. */
    private suspend fun narrateDecision(userText: String, onLine: (String) -> Unit) {
        ChatDecisionNarrator.animate(userText).collect { line ->
            if (isSending) onLine(line)
        }
    }

    /** One dictation take: six seconds from the microphone as WAV. */
    private fun recordVoice(): ByteArray = WavAudioRecorder.recordWav(6)

    /**
     * Continues only for an active autoChain plan that is not awaiting the user or blocked, with
     * no running or invalid codegen job, steps still left, no send in flight and fewer than 12
     * automatic sends since the last manual continue. Example: completedCount 3 of total 5 with
     * burst 2 proceeds, and burst becomes 3.
     */
    private fun maybeAutoContinueMultipass() {
        val plan = multipassPlan ?: return
        if (!plan.active || plan.awaitingContinue || plan.orchestratorBlocked) return
        if (!plan.autoChain) return
        val job = codegenJob
        if (job?.active == true) return
        // Stop po jakékoli validační chybě — neautorizuj další krok
        if (job?.validationOk == false) return
        // A job blocked by the orchestrator stops the chain unless the job itself is awaiting
        // continue.
        if (job != null && !job.awaitingContinue && !job.orchestratorBlocked.isNullOrBlank()) return
        if (plan.completedCount >= plan.total) return
        if (isSending) return
        if (multipassAutoBurst >= 12) return
        multipassAutoBurst += 1
        draft = "ano, pokračuj na další krok"
        sendMessage()
    }

    /**
     * Unauthorized always runs the callback and shows the exception's own message, which may be
     * null. Other errors fall back to the given text when the message is null or blank.
     */
    private fun handleApiError(ex: Exception, fallback: String) {
        if (ex is MobileApiException.Unauthorized) {
            onUnauthorized()
            errorMessage = ex.message
            return
        }
        errorMessage = ex.message?.takeIf { it.isNotBlank() } ?: fallback
    }

    /**
     * Falls back to chat_upload.jpg and image/jpeg when the provider gives no name or type. It
     * reads the whole file into memory and throws Decode when the stream cannot be opened or is
     * empty, which attachFile reports as an upload error.
     */
    internal fun readUriBytes(context: Context, uri: Uri): Triple<ByteArray, String, String> {
        val resolver = context.contentResolver
        var name = "chat_upload.jpg"
        val detectedMime = resolver.getType(uri) ?: "image/jpeg"
        resolver.query(uri, null, null, null, null)?.use { cursor ->
            val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // The name is read only if the cursor has a row and the display-name column exists; a
            // null or blank name keeps the default.
            if (cursor.moveToFirst() && idx >= 0) {
                name = cursor.getString(idx)?.takeIf { it.isNotBlank() } ?: name
            }
        }
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw MobileApiException.Decode("soubor se nepodařilo načíst")
        if (bytes.isEmpty()) {
            throw MobileApiException.Decode("soubor je prázdný")
        }
        return Triple(bytes, name, detectedMime)
    }

    companion object {
        /**
         * Builds a fresh ChatViewModel with the given dependencies whatever class is requested;
         * the cast assumes the caller asks for ChatViewModel.
         */
        fun factory(
            api: MobileApi,
            outbox: OfflineOutbox,
            onUnauthorized: () -> Unit,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                ChatViewModel(api, outbox, onUnauthorized) as T
        }
    }
}
