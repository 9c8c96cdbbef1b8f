package cz.pelvimex.ai.data.api

import android.content.Context
import android.os.Build
import android.util.Base64
import cz.pelvimex.ai.ui.organizer.OrganizerEventDraft
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's only client of its own server. Every member blocks (callers wrap it in
 * `withContext(Dispatchers.IO)`) and throws [MobileApiException]: no connection is Offline, 401 is
 * Unauthorized, any other failing status is Http with the server's detail, a body that is not a
 * JSON object is Decode. The token is read on every request, so a new login needs no new client.
 */
class MobileApi(
    val origin: String,
    private val tokenProvider: () -> String?,
) {
    private val base = origin.trim().trimEnd('/')

    private val client: OkHttpClient = DuveraSentra.uprav(OkHttpClient.Builder())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Mobile API path, e.g. `url("auth/me")`; null query values are left out. */
    fun url(path: String, vararg query: Pair<String, Any?>): String {
        val q = query.filter { it.second != null }
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v.toString(), "UTF-8") }
        return "$base/mobile/${path.trimStart('/')}" + if (q.isEmpty()) "" else "?$q"
    }

    /** Path on the server's core API (studio, generation, ...). */
    fun coreUrl(path: String): String = "$base/core/${path.trimStart('/')}"

    /** Full URL for a path the server hands out (absolute URLs pass unchanged). */
    fun absoluteUrl(pathOrUrl: String): String =
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) pathOrUrl
        else "$base/${pathOrUrl.trimStart('/')}"

    /** Authorization headers for players and image loaders that fetch server URLs themselves. */
    fun authHeaders(): Map<String, String> =
        tokenProvider()?.takeIf { it.isNotBlank() }?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()

    fun getJson(url: String): JSONObject = parseJsonObject(execute(request(url).get()).decodeToString())

    /** POST of a JSON body; `pub = false` sends it without the session token. */
    fun postJson(url: String, body: JSONObject = JSONObject(), pub: Boolean = true): JSONObject =
        parseJsonObject(execute(request(url, pub).post(body.toString().toRequestBody(JSON))).decodeToString())

    fun putJson(url: String, body: JSONObject): JSONObject =
        parseJsonObject(execute(request(url).put(body.toString().toRequestBody(JSON))).decodeToString())

    fun deleteJson(url: String): JSONObject =
        parseJsonObject(execute(request(url).delete()).decodeToString())

    /** Multipart POST: plain fields plus one file part named [fileField]. */
    fun postMultipart(
        url: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
    ): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            addFormDataPart(fileField, fileName, bytes.toRequestBody(mime.toMediaType()))
        }.build()
        return parseJsonObject(execute(request(url).post(body)).decodeToString())
    }

    /** Raw bytes of a GET (files, images, audio). */
    fun getBytes(url: String): ByteArray = execute(request(url).get())

    fun postBytes(url: String, body: RequestBody): JSONObject =
        parseJsonObject(execute(request(url).post(body)).decodeToString())

    private fun request(url: String, withToken: Boolean = true): Request.Builder =
        Request.Builder().url(absoluteUrl(url)).apply {
            if (withToken) tokenProvider()?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
        }

    private fun execute(builder: Request.Builder): ByteArray {
        val response = try {
            client.newCall(builder.build()).execute()
        } catch (_: IOException) {
            throw MobileApiException.Offline
        } catch (_: IllegalArgumentException) {
            throw MobileApiException.Offline
        }
        response.use {
            val bytes = try {
                it.body?.bytes() ?: ByteArray(0)
            } catch (_: IOException) {
                throw MobileApiException.Offline
            }
            if (it.code == 401) throw MobileApiException.Unauthorized
            if (!it.isSuccessful) {
                val text = bytes.decodeToString()
                throw MobileApiException.Http(it.code, parseErrorDetail(text, it.code).orEmpty())
            }
            return bytes
        }
    }

    // --- core: health and session ---

    /** True when the server answers /health; never throws. */
    fun health(): Boolean = try {
        execute(Request.Builder().url("$base/health").get())
        true
    } catch (_: Exception) {
        false
    }

    fun login(username: String, password: String): AuthProfile {
        val json = postJson(url("auth/login"), JSONObject().put("username", username).put("password", password), pub = false)
        return parseAuthProfile(json)
    }

    fun me(): AuthProfile = parseAuthProfile(getJson(url("auth/me")))

    fun logout() {
        postJson(url("auth/logout"))
    }

    fun getMessengerKeyBackup(): JSONObject = getJson(url("messenger/key-backup"))

    private fun parseAuthProfile(json: JSONObject) = AuthProfile(
        user = parseAuthUser(json),
        capabilities = parseCapabilities(json.optJSONObject("capabilities")),
        sessionToken = json.firstNonBlank("session_token", "token"),
    )

    // --- home, shell, devices ---

    /** Server resources, services, weather and the mobile devices the user may see. */
    fun getHomeDashboard(): HomeDashboard = parseHomeDashboard(getJson(url("home/dashboard")))

    /** The client-parity document of one platform ({hub_tiles: [...]}). */
    fun getClientParity(platform: String): JSONObject = getJson(url("parity", "platform" to platform))

    /** Start-up bundle of one platform; its "parity" object holds the same hub tiles. */
    fun getBootstrap(platform: String): JSONObject = getJson(url("bootstrap", "platform" to platform))

    /** Running server tasks (admins); [deviceId] lets the server add this device's own jobs. */
    fun getAdminActiveTasks(deviceId: String): AdminActiveTasksSnapshot =
        parseAdminActiveTasks(getJson(url("admin/active-tasks", "device_id" to deviceId)))

    /** Users seen within the server's presence window (admins). */
    fun getAdminActivePresence(): AdminActivePresenceSnapshot =
        parseAdminActivePresence(getJson(url("admin/active-presence")))

    /**
     * Queues a command for another device; it gets it in its next heartbeat's pending_actions.
     * [userId] names the device's owner when an admin manages someone else's device.
     */
    fun queueDeviceCommand(deviceId: String, type: String, userId: String?, route: String? = null): JSONObject =
        postJson(
            url("devices/commands"),
            JSONObject()
                .put("device_id", deviceId)
                .put("type", type)
                .put("user_id", userId ?: JSONObject.NULL)
                .put("payload", JSONObject().apply { if (route != null) put("route", route) }),
        )

    fun updateDeviceSyncPolicy(deviceId: String, enabled: Boolean, userId: String?): JSONObject =
        postJson(
            url("devices/sync-policy"),
            JSONObject().put("device_id", deviceId).put("enabled", enabled).put("user_id", userId ?: JSONObject.NULL),
        )

    fun setDeviceBlocked(deviceId: String, blocked: Boolean, userId: String?): JSONObject =
        postJson(
            url("devices/block"),
            JSONObject().put("device_id", deviceId).put("blocked", blocked).put("user_id", userId ?: JSONObject.NULL),
        )

    fun deleteRemoteDevice(deviceId: String, userId: String?): JSONObject =
        deleteJson(url("devices", "device_id" to deviceId, "user_id" to userId))

    /** Merges duplicate device records on the server (admins). */
    fun dedupeDevices(): JSONObject = postJson(url("devices/dedupe"))

    /** Registers this device; returns the id the server keeps it under. */
    fun registerDevice(deviceId: String, appVersion: String, deviceLabel: String, deviceModel: String): String {
        val json = postJson(
            url("devices/register"),
            JSONObject()
                .put("device_id", deviceId)
                .put("platform", "android")
                .put("app_version", appVersion)
                .put("device_name", deviceLabel)
                .put("model", deviceModel)
                .put("os_version", Build.VERSION.RELEASE.orEmpty()),
        )
        return json.firstNonBlank("device_id", "id") ?: deviceId
    }

    /** Presence ping; the reply carries blocked, sync_policy and the queued pending_actions. */
    fun sendDeviceHeartbeat(
        deviceId: String,
        deviceLabel: String,
        route: String,
        reason: String,
        offlineQueueSize: Int,
        activeThreadId: String,
    ): JSONObject = postJson(
        url("devices/heartbeat"),
        JSONObject()
            .put("device_id", deviceId)
            .put("device_name", deviceLabel)
            .put("platform", "android")
            .put("route", route)
            .put("reason", reason)
            .put("foreground", true)
            .put("offline_queue_size", offlineQueueSize)
            .put("active_thread_id", activeThreadId),
    )

    fun acknowledgeDeviceCommand(deviceId: String, commandId: String, status: String, result: JSONObject): JSONObject =
        postJson(
            url("devices/commands/ack"),
            JSONObject().put("device_id", deviceId).put("command_id", commandId).put("status", status).put("result", result),
        )

    /** One activity record of this device (what a screen did), for the server's timeline. */
    fun postDeviceActivity(deviceId: String, kind: String, payload: JSONObject, message: String?): JSONObject =
        postJson(
            url("devices/activity"),
            JSONObject().put("device_id", deviceId).put("kind", kind).put("payload", payload)
                .put("message", message ?: JSONObject.NULL),
        )

    /** Focus state ({stav: {druh, popis}}); an empty stav means no focus is running. */
    fun soustredeniStav(): JSONObject = getJson(url("soustredeni/stav"))

    /** One-line description of the user's active task, or null when none runs. */
    fun aktivniUkoly(): String? = getJson(url("ukoly/aktivni")).optStringOrNull("popis")

    /** Status of one platform module (Guard, Lab, Studio, ...). */
    fun platformModule(module: PlatformModule): PlatformModuleSnapshot =
        parsePlatformModule(module, getJson(url("platform/${module.path}")))

    /** Guard's self-repair run; returns the server's message. */
    fun platformGuardSelfRepair(): String? =
        postJson(url("platform/guard/self-repair")).firstNonBlank("message", "detail")

    /** Asks the Dark Web transport for a new circuit; returns the server's message. */
    fun platformDarkWebNewCircuit(): String? =
        postJson(url("platform/darkweb/new-circuit")).firstNonBlank("message", "detail")

    fun platformMiningControl(start: Boolean): String? =
        postJson(url("platform/mining/control"), JSONObject().put("action", if (start) "start" else "stop"))
            .firstNonBlank("message", "detail")

    // --- settings, notifications, update, push, location ---

    /** Server-side push state of this user ({enabled, provider}). */
    fun getPushStatus(): JSONObject = getJson(url("push/status"))

    fun updatePushToken(deviceId: String, token: String): JSONObject =
        postJson(url("push/token"), JSONObject().put("device_id", deviceId).put("token", token).put("platform", "android"))

    /** Asks the server to send a test push to this user's devices. */
    fun sendTestPush(): JSONObject = postJson(url("push/test"))

    fun postDeviceLocation(
        deviceId: String,
        lat: Double,
        lon: Double,
        accuracyM: Float?,
        capturedAt: String,
        source: String,
    ): JSONObject = postJson(
        url("devices/location"),
        JSONObject()
            .put("device_id", deviceId)
            .put("lat", lat)
            .put("lon", lon)
            // A missing accuracy is sent as JSON null rather than left out.
            .put("accuracy_m", accuracyM?.toDouble() ?: JSONObject.NULL)
            .put("captured_at", capturedAt)
            .put("source", source),
    )

    /** Updates newer than [afterUpdateId] for this build; a blank id asks for the latest. */
    fun pollAppUpdates(deviceId: String, afterUpdateId: String, currentVersionCode: Int): AppUpdatePollResult =
        parseAppUpdatePoll(
            getJson(
                url(
                    "app/updates/poll",
                    "device_id" to deviceId,
                    "after_update_id" to afterUpdateId.ifBlank { null },
                    "current_version_code" to currentVersionCode,
                ),
            ),
        )

    /** Writes the update's APK to [outFile] (under the cache dir, where the FileProvider serves it). */
    fun downloadAppUpdate(updateId: String, outFile: File): File {
        val bytes = getBytes(url("app/updates/download", "update_id" to updateId))
        outFile.parentFile?.mkdirs()
        outFile.writeBytes(bytes)
        return outFile
    }

    fun reportAppUpdateDownload(updateId: String, deviceId: String, fileName: String): JSONObject =
        postJson(
            url("app/updates/report"),
            JSONObject().put("update_id", updateId).put("device_id", deviceId)
                .put("event", "downloaded").put("file_name", fileName),
        )

    fun reportAppUpdateInstall(updateId: String, deviceId: String, installedVersionName: String): JSONObject =
        postJson(
            url("app/updates/report"),
            JSONObject().put("update_id", updateId).put("device_id", deviceId)
                .put("event", "install_prompted").put("version_name", installedVersionName),
        )

    /** Starts a DB dump on the server (admins only). */
    fun createBackupJson(): JSONObject = postJson(url("admin/db-backup"))

    /** The server's DB dumps: {items: [{filename, created_at}]}. */
    fun createBackupListJson(): JSONObject = getJson(url("admin/db-backups"))

    fun getNotifications(): NotificationInbox = parseNotificationInbox(getJson(url("notifications")))

    fun markAllNotificationsRead(): JSONObject = postJson(url("notifications/read-all"))

    /** The signed-in user's profile as the server keeps it (account panel). */
    fun getServerSettings(): ServerSettingsProfile = parseServerSettings(getJson(url("settings/profile")))

    // --- sync, backup ---

    /** Per-domain sync state of one device ({device_id, domains: {calendar: {state, count, message}, ...}}). */
    fun getSyncStatus(deviceId: String): JSONObject = getJson(url("sync/status", "device_id" to deviceId))

    /** The device's sync toggles as the hub sends them (calendar_enabled, photos_wifi_only, ...). */
    fun updateSyncPreferences(preferences: JSONObject): JSONObject = putJson(url("sync/preferences"), preferences)

    /** Asks the server to turn the birthdays of its contacts into calendar events. */
    fun syncContactsBirthdayEvents(): JSONObject = postJson(url("sync/contacts/birthday-events"))

    /** Groups of the server's contacts that share a phone number ({duplicate_groups: [...]}). */
    fun verifyContactPhoneDuplicates(limit: Int): JSONObject =
        getJson(url("sync/contacts/duplicates", "limit" to limit))

    /** Merges the source contacts into the target one; {ok} or {ok: false, detail}. */
    fun mergeContacts(targetPersonKey: String, sourcePersonKeys: List<String>): JSONObject =
        postJson(
            url("sync/contacts/merge"),
            JSONObject()
                .put("target_person_key", targetPersonKey)
                .put("source_person_keys", JSONArray(sourcePersonKeys)),
        )

    /** Tells the server how one domain's sync ended; [error] is left out when null. */
    fun reportSyncDomain(
        deviceId: String,
        domain: String,
        ok: Boolean,
        count: Int,
        message: String,
        error: String? = null,
    ): JSONObject = postJson(
        url("sync/report"),
        JSONObject()
            .put("device_id", deviceId)
            .put("domain", domain)
            .put("ok", ok)
            .put("count", count)
            .put("message", message)
            .put("error", error),
    )

    /** Hands a document from the device (a chat thread backup, ...) to the server's comms store. */
    fun commsIngest(deviceId: String, source: String, payload: JSONObject): JSONObject =
        postJson(
            url("comms/ingest"),
            JSONObject().put("device_id", deviceId).put("source", source).put("payload", payload),
        )

    /** Sends the device's contacts ({external_id, display_name, phones, emails, birthday}). */
    fun uploadSyncContacts(deviceId: String, contacts: JSONArray): JSONObject =
        postJson(url("sync/contacts"), JSONObject().put("device_id", deviceId).put("contacts", contacts))

    /** The server's contacts ({contacts: [...]}), for writing to the device. */
    fun getSyncContacts(): JSONObject = getJson(url("sync/contacts"))

    /** Sends the device's calendar events ({external_id, title, start, end, all_day, ...}). */
    fun uploadSyncCalendarEvents(deviceId: String, events: JSONArray): JSONObject =
        postJson(url("sync/calendar"), JSONObject().put("device_id", deviceId).put("events", events))

    /** Lets the server merge what the device sent into its own calendar ({ok, merged}). */
    fun runServerCalendarSync(deviceId: String): JSONObject =
        postJson(url("sync/calendar/server"), JSONObject().put("device_id", deviceId))

    /** The server's calendar events ({events: [...]}), for writing to the device. */
    fun getSyncCalendarEvents(): JSONObject = getJson(url("sync/calendar"))

    /** Uploads one photo or video to the vault; [metadataJson] is DeviceMediaItem.metadataJson. */
    fun uploadSyncPhoto(deviceId: String, metadataJson: String, fileName: String, mime: String, bytes: ByteArray): JSONObject =
        postMultipart(
            url("sync/photos"),
            mapOf("device_id" to deviceId, "metadata" to metadataJson),
            "file",
            fileName,
            mime,
            bytes,
        )

    /** The vault's photos ({items: [{id, filename, mime_type, size_bytes, device_id, url}]}). */
    fun getVaultPhotos(): JSONObject = getJson(url("sync/photos"))

    // --- chat, codegen, builder ---

    /** Newest chat threads first; the chat list and the message backup both read them. */
    fun listThreads(limit: Int = 50): List<ChatThread> {
        val json = getJson(url("chat/threads", "limit" to limit))
        return mergeThreads(json.optJSONArray("threads"), json.optJSONArray("items")).mapNotNull(::parseChatThread)
    }

    /** Sorted, de-duplicated history of one thread. */
    fun loadThread(threadId: String): List<ChatMessage> =
        normalizeChatMessagesFromThread(getJson(url("chat/threads/${threadId.trim()}")))

    /**
     * Sends one message; a null thread starts a new one. Uploaded [attachments] go by their job
     * ids. The server's decision line, when it sends one, is handed to [onStatus].
     */
    fun sendChat(
        threadId: String?,
        text: String,
        attachments: List<ChatPendingAttachment> = emptyList(),
        onStatus: ((String) -> Unit)? = null,
    ): ChatSendResult {
        val body = JSONObject()
            .put("thread_id", threadId?.takeIf { it.isNotBlank() } ?: JSONObject.NULL)
            .put("message", text)
            .put("attachment_job_ids", JSONArray(attachments.map { it.jobId }))
        val result = parseChatSendResult(postJson(url("chat/send"), body))
        result.decisionLine?.let { onStatus?.invoke(it) }
        return result
    }

    /** Uploads a file for the next message; the caption is the draft typed so far. */
    fun uploadChatAttachment(
        threadId: String?,
        bytes: ByteArray,
        filename: String,
        mime: String,
        caption: String,
    ): ChatPendingAttachment {
        val fields = buildMap {
            threadId?.takeIf { it.isNotBlank() }?.let { put("thread_id", it) }
            put("caption", caption)
        }
        val json = postMultipart(url("chat/attachments"), fields, "file", filename, mime, bytes)
        return parseChatPendingAttachment(json, filename)
            ?: throw MobileApiException.Decode("server nevrátil job_id přílohy")
    }

    /** Speech to text of a Base64 WAV recording; blank when nothing was recognised. */
    fun transcribeVoiceAudio(audioBase64: String): String =
        postJson(url("voice/transcribe"), JSONObject().put("audio_base64", audioBase64).put("format", "wav"))
            .firstNonBlank("text", "transcript").orEmpty()

    /** A "down" (or "up") rating of one answer, for the server's learning loop. */
    fun submitLearningFeedback(threadId: String?, messageId: String, rating: String, text: String): JSONObject =
        postJson(
            url("chat/feedback"),
            JSONObject()
                .put("thread_id", threadId ?: JSONObject.NULL)
                .put("message_id", messageId)
                .put("rating", rating)
                .put("text", text),
        )

    /** Current state of a codegen job, or null when the answer holds no job. */
    fun getCodegenJob(jobId: String): CodegenJobUi? {
        val json = getJson(url("codegen/jobs/${jobId.trim()}"))
        return parseCodegenJobUi(json.optJSONObject("job") ?: json)
    }

    fun getCodegenOrchestrator(threadId: String): JSONObject =
        getJson(url("codegen/orchestrator", "thread_id" to threadId))

    fun prepareCodegenDeploy(folderPath: String): JSONObject =
        postJson(url("codegen/deploy/prepare"), JSONObject().put("folder_path", folderPath))

    fun deployCodegenSsh(folderPath: String, dryRun: Boolean): JSONObject =
        postJson(url("codegen/deploy/ssh"), JSONObject().put("folder_path", folderPath).put("dry_run", dryRun))

    fun deployCodegenPaas(folderPath: String, dryRun: Boolean, prod: Boolean): JSONObject =
        postJson(
            url("codegen/deploy/paas"),
            JSONObject().put("folder_path", folderPath).put("dry_run", dryRun).put("prod", prod),
        )

    /** Gradle [task] (assembleRelease, bundleRelease) on a generated Android project. */
    fun buildCodegenAndroid(folderPath: String, task: String): JSONObject =
        postJson(url("codegen/build/android"), JSONObject().put("folder_path", folderPath).put("task", task))

    fun exportCodegenCi(folderPath: String): JSONObject =
        postJson(url("codegen/export-ci"), JSONObject().put("folder_path", folderPath))

    /** The visual page of a codegen web folder: title, blocks and the block types offered. */
    fun getVisualPage(folderPath: String): JSONObject =
        getJson(url("codegen/visual", "folder" to folderPath))

    fun saveVisualPage(folderPath: String, page: JSONObject): JSONObject =
        putJson(url("codegen/visual"), page.put("folder_path", folderPath))

    // --- content, studio ---

    /**
     * The editorial inbox: counts, brand/agent summaries and the drafts awaiting a decision. A
     * blank brand id asks for every brand.
     */
    fun getContentInbox(brandId: String = ""): ContentEditorialInboxResult {
        val json = getJson(url("content/inbox", "brand_id" to brandId.ifBlank { null }))
        val o = json.optJSONObject("overview") ?: JSONObject()
        val overview = ContentEditorialOverview(
            brands = o.optInt("brands", 0),
            agents = o.optInt("agents", 0),
            drafts = o.optInt("drafts", 0),
            calendarItems = o.optInt("calendar_items", 0),
            draftsByStatus = parseContentStatusMap(o.optJSONObject("drafts_by_status")),
            brandSummaries = parseContentBrandSummaries(o.optJSONArray("brand_summaries")),
            agentSummaries = parseContentAgentSummaries(o.optJSONArray("agent_summaries")),
        )
        return ContentEditorialInboxResult(overview, parseContentDrafts(json.optJSONArray("drafts")))
    }

    fun getContentBrands(): List<ContentBrandSummary> =
        parseContentBrandSummaries(getJson(url("content/brands")).optJSONArray("items"))

    fun getContentAgents(brandId: String = ""): List<ContentAgentSummary> =
        parseContentAgentSummaries(getJson(url("content/agents", "brand_id" to brandId.ifBlank { null })).optJSONArray("items"))

    fun getContentAnalytics(): List<ContentAnalyticsItem> =
        parseContentAnalytics(getJson(url("content/analytics")).optJSONArray("items"))

    /** [decision] is "approve" or "reject". */
    fun decideContentDraft(draftId: String, decision: String): JSONObject =
        postJson(url("content/drafts/$draftId/decision"), JSONObject().put("decision", decision))

    /** Publishes the draft (or only tries it with [dryRun]); returns the server's message. */
    fun publishContentDraft(draftId: String, dryRun: Boolean): String =
        contentMessage(postJson(url("content/drafts/$draftId/publish"), JSONObject().put("dry_run", dryRun)), "Publikováno")

    fun refreshContentAnalytics(): String =
        contentMessage(postJson(url("content/analytics/refresh")), "Analytika obnovena")

    fun createContentVariantSet(draftId: String): JSONObject =
        postJson(url("content/drafts/$draftId/variants"))

    /** Lets the server pick the A/B winner among the draft's variants. */
    fun decideContentAbTest(draftId: String): String =
        contentMessage(postJson(url("content/drafts/$draftId/ab-decision")), "Vítěz vybrán")

    fun scheduleWinnerReposts(draftId: String): String =
        contentMessage(postJson(url("content/drafts/$draftId/winner-reposts")), "Reposty naplánovány")

    fun scheduleWinnerPillars(draftId: String, brandId: String = ""): String =
        contentMessage(
            postJson(url("content/drafts/$draftId/winner-pillars"), JSONObject().put("brand_id", brandId)),
            "Pilíře naplánovány",
        )

    // The content actions show the server's own sentence; the fallback covers a bare {"ok": true}.
    private fun contentMessage(json: JSONObject, fallback: String): String =
        json.firstNonBlank("message", "detail", "status") ?: fallback

    /** Studio projects: [{id, nazev, zaberu, hotovych}]. */
    suspend fun hollywoodProjekty(): JSONArray = withContext(Dispatchers.IO) {
        getJson(coreUrl("hollywood/projekty")).optJSONArray("projekty") ?: JSONArray()
    }

    /** Progress of one project: counts, running flag, estimate and its shots. */
    suspend fun hollywoodStav(projektId: String): JSONObject = withContext(Dispatchers.IO) {
        getJson(coreUrl("hollywood/stav/$projektId"))
    }

    /** Preset catalogue; [skupiny] asks for it grouped ({skupiny: [{klic, nazev, volby}]}). */
    suspend fun studioPresety(skupiny: Boolean): JSONObject = withContext(Dispatchers.IO) {
        getJson(coreUrl("studio/presety") + if (skupiny) "?skupiny=1" else "")
    }

    /** Server load: running and waiting jobs ({bezi, ceka, volno_gb}). */
    suspend fun rozvrhovacPoradnik(): JSONObject = withContext(Dispatchers.IO) {
        getJson(coreUrl("rozvrhovac/poradnik"))
    }

    /** What fits into the video memory now ({nejvetsi_zaber, volno_gb}). */
    suspend fun videoStav(): JSONObject = withContext(Dispatchers.IO) {
        getJson(coreUrl("video/stav"))
    }

    /** Starts generating the project's shots; {ok} or {ok: false, duvod}. */
    suspend fun hollywoodSpust(projektId: String): JSONObject = withContext(Dispatchers.IO) {
        postJson(coreUrl("hollywood/spust/$projektId"), JSONObject(), pub = true)
    }

    /** Assembles the finished shots; {ok, rozmery, delka_s} or {ok: false, duvod}. */
    suspend fun hollywoodSloz(projektId: String): JSONObject = withContext(Dispatchers.IO) {
        postJson(coreUrl("hollywood/sloz/$projektId"), JSONObject(), pub = true)
    }

    suspend fun hollywoodSmazZaber(projektId: String, zaberId: String): JSONObject =
        withContext(Dispatchers.IO) {
            deleteJson(coreUrl("hollywood/zaber/$projektId/$zaberId"))
        }

    // --- messenger, calls ---

    /** Path of one messenger conversation; ids may hold characters a path can't. */
    private fun konverzace(conversationId: String): String =
        "messenger/conversations/" + URLEncoder.encode(conversationId, "UTF-8")

    /** The user's messenger identity, made on first use: `{"user": {"user_id", "display_name"}}`. */
    fun getOrCreateIdentity(): JSONObject = postJson(url("messenger/identity"))

    /** Publishes this device's X25519 public key, so other devices can wrap conversation keys for it. */
    fun registerMessengerKey(deviceId: String, publicKeyB64: String): JSONObject =
        postJson(
            url("messenger/keys"),
            JSONObject().put("device_id", deviceId).put("public_key_b64", publicKeyB64).put("platform", "android"),
        )

    /** `{"conversations": [{conversation_id, title, updated_at, member_ids, member_names, parent_id, unread_count}]}`. */
    fun listMessengerConversations(): JSONObject = getJson(url("messenger/conversations"))

    /** Topics (sub-conversations) of a group. */
    fun messengerSubgroups(conversationId: String): List<MessengerConversation> =
        parseMessengerConversations(getJson(url("${konverzace(conversationId)}/subgroups")))

    /** Members of a conversation: user id to display name. */
    fun messengerMembers(conversationId: String): Map<String, String> =
        mergeJsonObjects(getJson(url("${konverzace(conversationId)}/members")).optJSONArray("members"))
            .mapNotNull { row ->
                val id = row.optStringOrNull("user_id") ?: return@mapNotNull null
                id to (row.firstNonBlank("display_name", "username") ?: id)
            }.toMap()

    /** Public keys of a user's devices: `{"keys": [{device_id, public_key_b64}]}`. */
    fun getUserKeys(userId: String): JSONObject =
        getJson(url("messenger/users/" + URLEncoder.encode(userId, "UTF-8") + "/keys"))

    /** Conversation keys wrapped for this device, as (key version, wrapped key). */
    fun messengerMojeKlice(deviceId: String, conversationId: String): List<Pair<Int, String>> =
        mergeJsonObjects(getJson(url("${konverzace(conversationId)}/keys", "device_id" to deviceId)).optJSONArray("keys"))
            .mapNotNull { row ->
                val balicek = row.optStringOrNull("wrapped_key_b64") ?: return@mapNotNull null
                row.optInt("key_version", 0) to balicek
            }

    /** (member devices, wrapped keys of version [minimum] or newer) of a conversation. */
    fun messengerPoctyKlicu(conversationId: String, minimum: Int): Pair<Int, Int> {
        val json = getJson(url("${konverzace(conversationId)}/keys/counts", "min_version" to minimum))
        return json.optInt("devices", 0) to json.optInt("wrapped", 0)
    }

    /** Member devices that have no key of version [verze] yet. */
    fun messengerKlicCeka(conversationId: String, verze: Int): List<MessengerZarizeniBezKlice> =
        mergeJsonObjects(getJson(url("${konverzace(conversationId)}/keys/waiting", "version" to verze)).optJSONArray("devices"))
            .mapNotNull { row ->
                MessengerZarizeniBezKlice(
                    deviceId = row.optStringOrNull("device_id") ?: return@mapNotNull null,
                    userId = row.optString("user_id"),
                    verejnyKlic = row.optStringOrNull("public_key_b64") ?: return@mapNotNull null,
                )
            }

    /** Stores the conversation key wrapped for one device. */
    fun messengerZabalKlic(conversationId: String, deviceId: String, userId: String, balicek: String, verze: Int): JSONObject =
        postJson(
            url("${konverzace(conversationId)}/keys"),
            JSONObject().put("device_id", deviceId).put("user_id", userId).put("wrapped_key_b64", balicek).put("key_version", verze),
        )

    /** The newest [limit] messages, oldest first; the server keeps them as ciphertext. */
    fun listMessengerMessages(conversationId: String, limit: Int): JSONObject =
        getJson(url("${konverzace(conversationId)}/messages", "limit" to limit))

    /** `{"items": [{message_id}]}`. */
    fun messengerPins(conversationId: String): JSONObject = getJson(url("${konverzace(conversationId)}/pins"))

    fun pinMessengerMessage(conversationId: String, messageId: String, pin: Boolean): JSONObject =
        postJson(url("${konverzace(conversationId)}/pins"), JSONObject().put("message_id", messageId).put("pin", pin))

    fun markMessengerRead(conversationId: String): JSONObject = postJson(url("${konverzace(conversationId)}/read"))

    /** Sends one encrypted message; [clientMessageId] lets the server drop a repeated send. */
    fun sendMessengerMessage(
        conversationId: String,
        ciphertextB64: String,
        nonceB64: String?,
        messageType: String,
        clientMessageId: String,
        senderDeviceId: String,
        keyVersion: Int,
        replyToMessageId: String?,
    ): JSONObject = postJson(
        url("${konverzace(conversationId)}/messages"),
        JSONObject()
            .put("ciphertext_b64", ciphertextB64)
            .put("nonce_b64", nonceB64 ?: JSONObject.NULL)
            .put("message_type", messageType)
            .put("client_message_id", clientMessageId)
            .put("sender_device_id", senderDeviceId)
            .put("key_version", keyVersion)
            .put("reply_to_message_id", replyToMessageId?.takeIf { it.isNotBlank() } ?: JSONObject.NULL),
    )

    /** Uploads an attachment: `{"odkaz", "nazev", "velikost", "mime"}`, odkaz being a server path. */
    fun uploadMessengerFile(nazev: String, bajty: ByteArray, mime: String, conversationId: String = ""): JSONObject =
        postMultipart(url("messenger/files"), mapOf("conversation_id" to conversationId), "file", nazev, mime, bajty)

    fun deleteMessengerMessage(conversationId: String, messageId: String): JSONObject =
        deleteJson(url("${konverzace(conversationId)}/messages/" + URLEncoder.encode(messageId, "UTF-8")))

    /** The text read aloud by the server's voice, as (audio bytes, file extension); null without audio. */
    fun messengerSpeech(text: String): Pair<ByteArray, String>? =
        getBytes(url("messenger/speech", "text" to text)).takeIf { it.isNotEmpty() }?.let { it to "wav" }

    /** Comms hub: `{"sources": [{id, label, enabled}], "linked_devices": [{device_id, device_name, platform, sms_bridge_enabled}]}`. */
    fun commsHub(): JSONObject = getJson(url("comms/hub"))

    /** Links this device into the comms hub. */
    fun commsLinkDevice(deviceId: String, deviceName: String, platform: String): JSONObject =
        postJson(
            url("comms/link"),
            JSONObject().put("device_id", deviceId).put("device_name", deviceName).put("platform", platform),
        )

    fun commsUnlinkDevice(deviceId: String): JSONObject = deleteJson(url("comms/link", "device_id" to deviceId))

    /** People one can start a direct conversation with, as (user id, name). */
    fun messengerDirectory(): List<Pair<String, String>> =
        mergeJsonObjects(getJson(url("messenger/directory")).optJSONArray("users")).mapNotNull { row ->
            val id = row.optStringOrNull("user_id") ?: return@mapNotNull null
            id to (row.firstNonBlank("display_name", "username") ?: id)
        }

    /** The direct conversation with [userId] (made when missing); returns its id. */
    fun createMessengerDirect(userId: String): String {
        val json = postJson(url("messenger/conversations/direct"), JSONObject().put("user_id", userId))
        return json.firstNonBlank("conversation_id", "id")
            ?: throw MobileApiException.Decode("konverzace bez id")
    }

    /**
     * Event feed behind MessengerSocket: events after [cursor] (null = from now; then only calls
     * still ringing), waiting up to [waitSeconds] for one: `{"cursor", "events": [{type, ...}]}`.
     */
    fun messengerEvents(cursor: Int?, waitSeconds: Int): JSONObject =
        getJson(url("messenger/events", "cursor" to cursor, "wait" to waitSeconds))

    /** Rings [callee] (or the other members when blank): `{"call": {"id", "state"}}`. */
    fun callStart(conversationId: String, kind: String, callee: String): JSONObject =
        postJson(
            url("${konverzace(conversationId)}/calls"),
            JSONObject().put("kind", kind).put("callee_user_id", callee.ifBlank { JSONObject.NULL }),
        )

    fun callAccept(conversationId: String, callId: String): JSONObject =
        postJson(url("${konverzace(conversationId)}/calls/" + URLEncoder.encode(callId, "UTF-8") + "/accept"))

    /** "signal" (payload {type, data}) for the other side, or "end". */
    fun callAction(conversationId: String, callId: String, action: String, payload: JSONObject = JSONObject()): JSONObject =
        postJson(
            url("${konverzace(conversationId)}/calls/" + URLEncoder.encode(callId, "UTF-8") + "/action"),
            JSONObject().put("action", action).put("payload", payload),
        )

    /** The call's state and the other side's signals after [cursor]: `{"state", "cursor", "signals": [{type, data}]}`. */
    fun callPollSignals(conversationId: String, callId: String, cursor: Int): JSONObject =
        getJson(url("${konverzace(conversationId)}/calls/" + URLEncoder.encode(callId, "UTF-8") + "/signals", "cursor" to cursor))

    /** ICE servers for calls: `{"ice_servers": [{urls, username, credential}]}`. */
    fun getTurnConfig(): JSONObject = getJson(url("messenger/turn"))

    // --- cameras, nvr, plocha ---

    /** Path segment for an id that may hold characters such as `:` or `/`. */
    private fun kameraSegment(id: String): String = URLEncoder.encode(id.trim(), "UTF-8")

    /** View mode the server keeps for this user; null when it names no known mode. */
    fun getCameraViewMode(): CameraViewMode? =
        CameraViewMode.fromApiMode(getJson(url("cameras/view-mode")).optStringOrNull("mode"))

    fun setCameraViewMode(mode: CameraViewMode) {
        putJson(url("cameras/view-mode"), JSONObject().put("mode", mode.apiMode))
    }

    /** Cameras of the phone API, local and remote ones alike. */
    fun listCameras(): List<CameraSummary> =
        mergeJsonObjects(getJson(url("cameras")).optJSONArray("items")).mapNotNull(::parseCameraSummary)

    /** Asks the server to refresh the cameras it proxies from remote servers. */
    fun syncRemoteCameras() {
        postJson(url("cameras/sync-remote"))
    }

    /** The camera list of the core API, used when the phone API gives none. */
    fun listCamerasCore(): List<CameraSummary> =
        mergeJsonObjects(getJson(coreUrl("cameras")).optJSONArray("cameras")).mapNotNull(::parseCameraSummary)

    /**
     * Cameras of a fallback edge server. The edge is another server, so the session token is not
     * sent to it; its own token goes in the query, as the edge camera URLs carry it too.
     */
    fun loadEdgeCameras(edgeUrl: String, edgeToken: String?): List<CameraSummary> {
        val edgeBase = edgeUrl.trim().trimEnd('/')
        val token = edgeToken?.trim()?.takeIf { it.isNotEmpty() }
        val query = token?.let { "?token=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        val json = parseJsonObject(execute(request("$edgeBase/cameras$query", withToken = false).get()).decodeToString())
        return mergeJsonObjects(json.optJSONArray("cameras"))
            .mapIndexedNotNull { index, row -> parseEdgeCamera(row, edgeBase, token, index) }
    }

    /** Latest snapshots of several cameras in one call: camera id to base64 JPEG. */
    fun getCameraSnapshots(cameraIds: List<String>): Map<String, String> {
        if (cameraIds.isEmpty()) return emptyMap()
        val json = getJson(url("cameras/snapshots", "ids" to cameraIds.joinToString(",")))
        return mergeJsonObjects(json.optJSONArray("items")).mapNotNull { row ->
            val id = row.optStringOrNull("camera_id") ?: return@mapNotNull null
            val image = row.optStringOrNull("image_base64") ?: return@mapNotNull null
            id to image
        }.toMap()
    }

    /** A snapshot URL's image as base64; edge-direct URLs pass `withToken = false`. */
    fun fetchSnapshotAsBase64(snapshotUrl: String, withToken: Boolean): String =
        Base64.encodeToString(execute(request(snapshotUrl, withToken).get()), Base64.NO_WRAP)

    fun cameraStreamUrl(camera: CameraSummary): String = CameraMediaResolver.resolveStreamUrl(base, camera)

    fun cameraStreamUrl(detail: CameraDetail): String = CameraMediaResolver.resolveStreamUrl(base, detail)

    /** Stream of a camera known only by its id (the server's own stream path). */
    fun cameraStreamUrl(cameraId: String): String =
        CameraMediaResolver.resolveStreamUrl(base, CameraSummary(id = cameraId, name = cameraId, enabled = true))

    /** Headers the video player sends with an NVR recording URL. */
    fun hlavickyProPrehravac(): Map<String, String> = authHeaders()

    /** Days of a month (`yyyy-MM`) on which the NVR holds recordings of the camera. */
    fun loadDays(cameraId: String, mesic: String): List<String> {
        val dny = getJson(url("nvr/cameras/${kameraSegment(cameraId)}/days", "month" to mesic)).optJSONArray("days")
            ?: return emptyList()
        return (0 until dny.length()).mapNotNull { dny.optString(it).trim().takeIf { den -> den.isNotEmpty() } }
    }

    /** Recorded segments of one day (`yyyy-MM-dd`). */
    fun loadUseky(cameraId: String, datum: String): List<NvrUsek> =
        mergeJsonObjects(getJson(url("nvr/cameras/${kameraSegment(cameraId)}/segments", "date" to datum)).optJSONArray("segments"))
            .mapNotNull(::parseNvrUsek)

    /** Motion spans of one day as (from, to) times in the segments' format. */
    fun loadPohyb(cameraId: String, datum: String): List<Pair<String, String>> =
        mergeJsonObjects(getJson(url("nvr/cameras/${kameraSegment(cameraId)}/motion", "date" to datum)).optJSONArray("pohyb"))
            .mapNotNull { row ->
                val od = row.optStringOrNull("od") ?: return@mapNotNull null
                val doCasu = row.optStringOrNull("do") ?: return@mapNotNull null
                od to doCasu
            }

    /** URL of one recording; the player sends [hlavickyProPrehravac] with it. */
    fun nvrMediaUrl(cameraId: String, klic: String): String =
        url("nvr/cameras/${kameraSegment(cameraId)}/media", "klic" to klic)

    fun getCamera(cameraId: String): CameraDetail =
        parseCameraDetail(getJson(url("cameras/${kameraSegment(cameraId)}")))
            ?: throw MobileApiException.Decode("kamera bez id")

    fun getCameraObservations(cameraId: String): List<CameraObservation> =
        mergeJsonObjects(getJson(url("cameras/${kameraSegment(cameraId)}/observations")).optJSONArray("items"))
            .mapIndexedNotNull { index, row -> parseCameraObservation(row, index) }

    // Remote desktop calls run on PlochaKlient's own threads, which have no error handling: each
    // answers null (or does nothing) when the server fails, and the client reports that instead.

    /** Computers offering their screen: `{"stroje": [{"id", "nazev"}]}`. */
    fun plochaStroje(): JSONObject? = runCatching { getJson(url("plocha/stroje")) }.getOrNull()

    /** Asks for a session with a computer: `{"sezeni"}`, or `{"duvod"}` when it refuses. */
    fun plochaZadej(strojId: String): JSONObject? =
        runCatching { postJson(url("plocha/zadej"), JSONObject().put("stroj", strojId)) }.getOrNull()

    /** Sends one signal (answer, candidate) of [role] into the session. */
    fun plochaSignal(sezeni: String, role: String, typ: String, data: JSONObject) {
        runCatching {
            postJson(
                url("plocha/signal"),
                JSONObject().put("sezeni", sezeni).put("role", role).put("typ", typ).put("data", data),
            )
        }
    }

    /** Signals for [role] after sequence number [kurzor]: `{"stav", "signaly": [{"seq", "typ", "data"}]}`. */
    fun plochaSignaly(sezeni: String, role: String, kurzor: Int): JSONObject? =
        runCatching { getJson(url("plocha/signaly", "sezeni" to sezeni, "role" to role, "po" to kurzor)) }.getOrNull()

    fun plochaKonec(sezeni: String) {
        runCatching { postJson(url("plocha/konec"), JSONObject().put("sezeni", sezeni)) }
    }

    // --- organizer, meeting ---

    /** Upcoming events, days and the inbox count of the organizer. */
    fun getOrganizerDashboard(): OrganizerDashboard = parseOrganizerDashboard(getJson(url("organizer/dashboard")))

    /** All calendar events (the dashboard may list only some of them). */
    fun getOrganizerEvents(): List<OrganizerEvent> = parseOrganizerDashboard(getJson(url("organizer/events"))).events

    /** Creates the event when the draft has no id, otherwise updates the event with that id. */
    fun saveOrganizerEvent(draft: OrganizerEventDraft): JSONObject {
        val body = JSONObject()
            .put("title", draft.title.trim())
            .put("start_at", draft.startsAt.trim())
            // Blank optional fields are sent as null, so an edit can also clear them.
            .put("end_at", draft.endsAt.trim().ifBlank { null } ?: JSONObject.NULL)
            .put("status", draft.status.trim().ifBlank { null } ?: JSONObject.NULL)
            .put("location", draft.location.trim().ifBlank { null } ?: JSONObject.NULL)
            .put("notes", draft.notes.trim().ifBlank { null } ?: JSONObject.NULL)
        val id = draft.eventId?.takeIf { it.isNotBlank() }
        return if (id == null) postJson(url("organizer/events"), body) else putJson(url("organizer/events/$id"), body)
    }

    fun deleteOrganizerEvent(id: String): JSONObject = deleteJson(url("organizer/events/$id"))

    /**
     * Sends a meeting recording; the server transcribes it, writes the minutes, saves them as a
     * note and answers {nazev, text, surovy_prepis, zpracovano_llm}.
     */
    fun poznamkaZeSchuzky(audio: ByteArray): JSONObject =
        postMultipart(url("poznamky/schuzka"), emptyMap(), "audio", "schuzka.m4a", "audio/mp4", audio)

    // --- notes ---

    /** The user's note folders ({slozky: [{id, nazev, rodic, poradi}]}). */
    fun poznamkySlozky(): JSONObject = getJson(url("poznamky/slozky"))

    /** The user's notes ({poznamky: [...]}); a blank folder lists all of them. */
    fun poznamkySeznam(slozka: String): JSONObject = getJson(url("poznamky", "slozka" to slozka.ifBlank { null }))

    /** Notes other users shared with this one. */
    fun poznamkySdileneSeMnou(): JSONObject = getJson(url("poznamky/sdilene"))

    /** New note in [slozka] (blank = outside folders); the answer holds it under "poznamka". */
    fun poznamkaVytvor(nazev: String, text: String, slozka: String = ""): JSONObject =
        postJson(url("poznamky"), JSONObject().put("nazev", nazev).put("text", text).put("slozka", slozka))

    /** Changes the title and/or the text; a null value leaves that field as it is. */
    fun poznamkaUprav(id: String, nazev: String?, text: String?): JSONObject =
        putJson(
            url("poznamky/$id"),
            JSONObject().apply {
                if (nazev != null) put("nazev", nazev)
                if (text != null) put("text", text)
            },
        )

    fun poznamkaSmaz(id: String): JSONObject = deleteJson(url("poznamky/$id"))

    /** Moves a note into a folder; null moves it out of every folder. */
    fun moveNote(id: String, slozka: String?): JSONObject =
        postJson(url("poznamky/$id/presun"), JSONObject().put("slozka", slozka.orEmpty()))

    fun slozkaVytvor(nazev: String): JSONObject = postJson(url("poznamky/slozky"), JSONObject().put("nazev", nazev))

    /** People a note can be shared with ({uzivatele: [{id, jmeno}]}). */
    fun poznamkyUzivatele(): JSONObject = getJson(url("poznamky/uzivatele"))

    /** Makes the note readable for the given user ids. */
    fun poznamkaSdilej(id: String, sharedWith: List<String>): JSONObject =
        postJson(url("poznamky/$id/sdilej"), JSONObject().put("komu", JSONArray(sharedWith)))

    /** Calendar task from a note for one user; a blank title takes the note's. */
    fun poznamkaDoKalendare(id: String, title: String, assignedTo: String): JSONObject =
        postJson(url("poznamky/$id/kalendar"), JSONObject().put("nazev", title).put("komu", assignedTo))

    /** Model edit of a text: [druh] "opravit" fixes it, "shrnout" makes points ({text}). */
    fun poznamkaUpravText(text: String, druh: String): JSONObject =
        postJson(url("poznamky/uprav-text"), JSONObject().put("text", text).put("druh", druh))

    /** Opens a dictation session ({sezeni}). */
    fun prepisZacni(jazyk: String): JSONObject = postJson(url("poznamky/prepis"), JSONObject().put("jazyk", jazyk))

    /** One chunk of 16 kHz mono PCM; [cast] is its number in the session ({text, rozpracovane}). */
    fun prepisKus(sezeni: String, pcm: ByteArray, cast: Int): JSONObject =
        postMultipart(url("poznamky/prepis/$sezeni/kus"), mapOf("cast" to cast.toString()), "audio", "kus-$cast.pcm", "audio/L16", pcm)

    /** Ends the session; [ucesat] asks for a tidied text besides the raw one ({text, syrovy, poznamka}). */
    fun prepisUkonci(sezeni: String, ucesat: Boolean): JSONObject =
        postJson(url("poznamky/prepis/$sezeni/konec"), JSONObject().put("ucesat", ucesat))

    // --- files, soubory ---

    fun getHubFileRoots(): List<HubFileRoot> = parseHubFileRoots(getJson(url("files/hub/roots")))

    fun listHubFiles(rootKey: String, path: String): HubFileListing =
        parseHubFileListing(getJson(url("files/hub/list", "root" to rootKey, "path" to path)), rootKey, path)

    fun readHubFile(rootKey: String, path: String): HubFilePreview =
        parseHubFilePreview(getJson(url("files/hub/read", "root" to rootKey, "path" to path)), rootKey, path)

    fun getGeneratedFiles(): List<GeneratedFileEntry> = parseGeneratedFiles(getJson(url("files/generated")))

    fun getGeneratedFileDetail(entryId: String): GeneratedFileDetail =
        parseGeneratedFileDetail(getJson(url("files/generated/" + URLEncoder.encode(entryId, "UTF-8"))))

    // The Soubory screen reads "null means failure" from these and catches nothing, so they
    // swallow the error and return null instead of throwing.

    /** Roots of the file browser ({roots: [{key, label}]}), or null. */
    fun souboryKoreny(): JSONObject? = runCatching { getJson(url("soubory/koreny")) }.getOrNull()

    /** One folder of a root ({items: [{name, path, is_dir, size}]}), or null. */
    fun souboryVypis(korenKlic: String, cesta: String): JSONObject? =
        runCatching { getJson(url("soubory/vypis", "koren" to korenKlic, "cesta" to cesta)) }.getOrNull()

    /**
     * Downloads one file into the cache's downloads/ folder, which the FileProvider serves, and
     * returns it; null when the download fails.
     */
    fun souboryStahni(
        context: Context,
        relativni: String,
        nazev: String,
        korenKlic: String,
    ): File? = runCatching {
        val bytes = getBytes(url("soubory/stahni", "koren" to korenKlic, "cesta" to relativni))
        val slozka = File(context.cacheDir, "downloads").apply { mkdirs() }
        // Only the last segment is used, so a name can never point outside the folder.
        File(slozka, nazev.substringAfterLast('/').ifBlank { "soubor" }).apply { writeBytes(bytes) }
    }.getOrNull()

    /** Uploads a file into the folder [cesta] of the root; the server's answer, or null. */
    fun souboryNahraj(korenKlic: String, cesta: String, nazev: String, bytes: ByteArray): JSONObject? =
        runCatching {
            postMultipart(
                url("soubory/nahraj"),
                mapOf("koren" to korenKlic, "cesta" to cesta),
                "soubor",
                nazev,
                "application/octet-stream",
                bytes,
            )
        }.getOrNull()

    // The screen calls the next three straight from its main-thread scope, so they move to IO
    // themselves.

    /** Creates the folder [nazev] inside [cesta] (a name may also carry a path); or null. */
    suspend fun souboryVytvor(korenKlic: String, cesta: String, nazev: String): JSONObject? =
        withContext(Dispatchers.IO) {
            runCatching {
                postJson(url("soubory/slozka"), JSONObject().put("koren", korenKlic).put("cesta", cesta).put("nazev", nazev))
            }.getOrNull()
        }

    /**
     * Renames the item at [relativni]. A bare [novyNazev] keeps the item in its folder; one with a
     * slash is a path from the root.
     */
    suspend fun souboryPrejmenuj(korenKlic: String, relativni: String, novyNazev: String): JSONObject? =
        withContext(Dispatchers.IO) {
            runCatching {
                postJson(
                    url("soubory/prejmenuj"),
                    JSONObject().put("koren", korenKlic).put("cesta", relativni).put("novy_nazev", novyNazev),
                )
            }.getOrNull()
        }

    /** Deletes a file or a whole folder; or null. */
    suspend fun souborySmaz(korenKlic: String, relativni: String): JSONObject? =
        withContext(Dispatchers.IO) {
            runCatching { deleteJson(url("soubory/smaz", "koren" to korenKlic, "cesta" to relativni)) }.getOrNull()
        }

    // --- trading ---

    /** Hub, bot, MT5, strategies, live signal and (with [includeMl]) the ML outlook in one call. */
    fun getTradingSnapshot(symbol: String, timeframe: String, includeMl: Boolean = true): TradingSnapshotResult =
        parseTradingSnapshot(
            getJson(url("trading/snapshot", "symbol" to symbol, "timeframe" to timeframe, "include_ml" to includeMl)),
        )

    /** The last [limit] bars with the overlays drawn over them. */
    fun getTradingChart(symbol: String, timeframe: String, limit: Int = 80): TradingChartState =
        parseTradingChart(getJson(url("trading/chart", "symbol" to symbol, "timeframe" to timeframe, "limit" to limit)))

    fun getTradingPredictionsOnly(limit: Int, symbol: String, timeframe: String): List<TradingPrediction> =
        parseTradingPredictions(
            getJson(url("trading/predictions", "symbol" to symbol, "timeframe" to timeframe, "limit" to limit)),
        )

    /** Prediction bubbles, analysis shapes and the ML outlook, without the bars. */
    fun getTradingOverlayRefresh(symbol: String, timeframe: String, limit: Int = 80): TradingOverlayRefresh {
        val json = getJson(url("trading/overlay", "symbol" to symbol, "timeframe" to timeframe, "limit" to limit))
        return TradingOverlayRefresh(
            bubbles = parseTradingBubbles(json),
            shapes = parseTradingOverlayShapes(json),
            mlOutlook = parseTradingMlOutlook(json),
        )
    }

    /** One live quote with the forming candle ({ok, bid, ask, candle, received_at}). */
    fun getTradingLiveTick(symbol: String, timeframe: String): JSONObject =
        getJson(url("trading/live-tick", "symbol" to symbol, "timeframe" to timeframe))

    /** The light snapshot the live loop polls to notice a signal change. */
    fun getTradingPulse(symbol: String, timeframe: String): TradingSnapshotResult =
        parseTradingSnapshot(getJson(url("trading/pulse", "symbol" to symbol, "timeframe" to timeframe)))

    /** Publishes the current signal; returns the server's message. */
    fun publishTradingSignal(symbol: String, timeframe: String, notify: Boolean): String {
        val json = postJson(
            url("trading/publish"),
            JSONObject().put("symbol", symbol).put("timeframe", timeframe).put("notify", notify),
        )
        return json.firstNonBlank("message", "detail") ?: "Signál publikován"
    }

    // --- household, learning, uceni, wellness, fleet, platform ---

    fun getHouseholdOverview(): HouseholdOverview = parseHouseholdOverview(getJson(url("household/overview")))

    /** Asks the server to scan its LAN; [deviceId] names the phone that asked. */
    fun postHouseholdNetworkScan(deviceId: String): HouseholdScanResult =
        parseHouseholdScanResult(postJson(url("household/network-scan"), JSONObject().put("device_id", deviceId)))

    /** Wi-Fi vault entries this device may use (with passwords where the server hands them out). */
    fun getWifiVaultEntries(deviceId: String): List<WifiVaultEntry> =
        parseWifiVaultEntries(getJson(url("household/wifi-vault", "device_id" to deviceId)))

    /** Sends the phone's nearby-network scan to the server; returns how many SSIDs it stored. */
    fun exportHouseholdWifiScan(deviceId: String, networks: List<NearbyWifiNetwork>): Int {
        val rows = JSONArray()
        networks.forEach { n ->
            rows.put(
                JSONObject()
                    .put("ssid", n.ssid)
                    .put("bssid", n.bssid)
                    .put("signal_dbm", n.signalDbm)
                    .put("security", n.security.name)
                    .put("accessible", n.accessible),
            )
        }
        val json = postJson(url("household/wifi-scan"), JSONObject().put("device_id", deviceId).put("networks", rows))
        return json.optInt("count", 0)
    }

    fun getLearningOverview(): LearningOverview = parseLearningOverview(getJson(url("learning/overview")))

    fun getLearningControlPlane(): JSONObject = getJson(url("learning/control-plane"))

    fun getAutonomousResearchStatus(): JSONObject = getJson(url("learning/autonomous-research"))

    /** [force] runs even when the scheduler says the next run is not due yet. */
    fun runAutonomousResearch(force: Boolean): JSONObject =
        postJson(url("learning/autonomous-research/run"), JSONObject().put("force", force))

    fun runLearningAlgorithm(): JSONObject = postJson(url("learning/algorithm/run"))

    fun uploadLearningDatasetImage(bytes: ByteArray, fileName: String, mime: String): JSONObject =
        postMultipart(url("learning/dataset/images"), emptyMap(), "file", fileName, mime, bytes)

    /** Učení: counts of what the assistant knows (poucek, oblasti, z_videi). */
    fun uceniPrehled(): JSONObject = getJson(url("uceni/prehled"))

    /** Učení: the videos learned from ({videa: [...]}). */
    fun uceniVidea(): JSONObject = getJson(url("uceni/videa"))

    fun uceniUpresneni(jmeno: String, verze: Int, text: String): JSONObject =
        postJson(url("uceni/upresneni"), JSONObject().put("jmeno", jmeno).put("verze", verze).put("text", text))

    fun getWellnessDashboard(): WellnessDashboard = parseWellnessDashboard(getJson(url("wellness/dashboard")))

    fun setWellnessExerciseDone(exerciseId: String, done: Boolean): JSONObject =
        postJson(url("wellness/exercises/${wellnessPathSegment(exerciseId)}"), JSONObject().put("done", done))

    fun markMedicationTaken(reminderId: String): JSONObject =
        postJson(url("wellness/medications/${wellnessPathSegment(reminderId)}/taken"))

    fun getFleetOverview(): FleetOverview = parseFleetOverview(getJson(url("fleet/overview")))

    /** Asks the server to refresh its edge servers and their cameras. */
    fun syncFleet(): JSONObject = postJson(url("fleet/sync"))

    private fun wellnessPathSegment(value: String): String = URLEncoder.encode(value, "UTF-8").replace("+", "%20")

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
