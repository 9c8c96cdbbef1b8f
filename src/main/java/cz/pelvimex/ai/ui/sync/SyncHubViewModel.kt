/*
 * Drives a phone sync screen: each public action runs network or device work off the main thread
 * and publishes the outcome through read-only state flows the UI observes. Manual sync actions
 * share one wrapper that raises the busy flag, records a manual activity, stores per-domain
 * results and then asks the server for fresh status. The duplicate phone check parses the server
 * report into merge candidates. A merge re-runs that check so the candidate list reflects the
 * server's new state.
 */
package cz.pelvimex.ai.ui.sync

import android.content.Context
import android.net.Uri

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import cz.pelvimex.ai.backup.MessageBackupEngine
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import cz.pelvimex.ai.sync.DeviceSyncEngine
import cz.pelvimex.ai.sync.SyncActivityTracker
import cz.pelvimex.ai.sync.SyncDomainResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

class SyncHubViewModel(
    private val api: MobileApi,
    private val sessionStore: SessionStore,
    private val appContext: Context,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    /**
     * Holds either the device label, a success or failure summary, or an error message; several
     * actions overwrite it, so the last one to finish wins.
     */
    private val _statusText = MutableStateFlow("")
    val statusText: StateFlow<String> = _statusText.asStateFlow()
    private val _domainLines = MutableStateFlow<List<String>>(emptyList())
    val domainLines: StateFlow<List<String>> = _domainLines.asStateFlow()
    /**
     * Set and cleared by each action separately, so overlapping actions can clear it while another
     * is still running.
     */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()
    private val _lastResults = MutableStateFlow<List<SyncDomainResult>>(emptyList())
    val lastResults: StateFlow<List<SyncDomainResult>> = _lastResults.asStateFlow()
    private val _duplicateGroups = MutableStateFlow<List<PhoneDuplicateGroup>>(emptyList())
    val duplicateGroups: StateFlow<List<PhoneDuplicateGroup>> = _duplicateGroups.asStateFlow()

    /**
     * Fires and forgets: the caller gets no job, and on any failure only the status text changes
     * while the previous domain lines stay on screen.
     */
    fun refreshStatus() {
        viewModelScope.launch {
            try {
                val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
                val status = withContext(Dispatchers.IO) { api.getSyncStatus(deviceId) }
                val domains = status.optJSONObject("domains") ?: JSONObject()
                val lines = mutableListOf<String>()
                // The domain order here fixes the line order on screen, whatever order the server
                // sends.
                listOf(
                    "calendar",
                    "contacts",
                    "photos",
                    "location",
                    "messages",
                ).forEach { domain ->
                    val row = domains.optJSONObject(domain) ?: JSONObject()
                    // A domain missing from the response still gets a line, shown as "—" with
                    // count 0.
                    val state = row.optString("state", "—")
                    val count = row.optInt("count", 0)
                    val message = row.optString("message", "")
                    val backendNote = row.optString("backend_note", "")
                    // A message wins over the backend note, and the note is shown only for the
                    // "never" state; for example state "never", count 0, empty message and note
                    // "x" give "calendar: never · 0 · x".
                    val label = when {
                        message.isNotBlank() -> message
                        state == "never" && backendNote.isNotBlank() -> backendNote
                        else -> ""
                    }
                    lines.add("$domain: $state · $count${if (label.isNotBlank()) " · $label" else ""}")
                }
                _domainLines.value = lines
                // Prefers the id the server echoes back and falls back to the locally resolved
                // one.
                _statusText.value = "Zařízení: ${status.optString("device_id", deviceId)}"
            } catch (_: Exception) {
                _statusText.value = "Stav sync nedostupný"
            }
        }
    }

    /**
     * Sends the locally stored toggles in one request; failures are swallowed, so the UI gets no
     * signal either way.
     */
    fun pushPreferencesToServer() {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    api.updateSyncPreferences(
                        JSONObject()
                            .put("calendar_enabled", sessionStore.calendarSyncEnabled)
                            .put("contacts_enabled", sessionStore.contactsSyncEnabled)
                            .put("photos_enabled", sessionStore.photosSyncEnabled)
                            .put("location_enabled", sessionStore.locationSyncEnabled)
                            .put("photos_wifi_only", sessionStore.photosWifiOnly)
                            .put("auto_sync_on_resume", sessionStore.autoSyncOnResume),
                    )
                }
            } catch (_: Exception) {
            }
        }
    }

    fun runFullSync() {
        runAction {
            DeviceSyncEngine.runFullSync(appContext, api, sessionStore)
        }
    }

    /**
     * Upload results may be null and are then left out of the list; download to the device runs
     * only when export is enabled in the session store.
     */
    fun syncContacts() {
        runAction {
            val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
            buildList {
                DeviceSyncEngine.syncContactsUpload(appContext, api, sessionStore, deviceId)?.let(::add)
                if (sessionStore.exportContactsToDevice) {
                    DeviceSyncEngine.syncContactsDownload(appContext, api)?.let(::add)
                }
            }
        }
    }

    /**
     * The birthday-events call sits between the server sync and the device download, and its
     * result is not added to the list, so it shows in no per-domain result; if it throws, the
     * whole action fails before the download.
     */
    fun syncCalendar() {
        runAction {
            val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
            buildList {
                add(DeviceSyncEngine.syncCalendarUpload(appContext, api, sessionStore, deviceId))
                add(DeviceSyncEngine.syncCalendarServer(api, deviceId))
                withContext(Dispatchers.IO) { api.syncContactsBirthdayEvents() }
                if (sessionStore.exportCalendarToDevice) {
                    add(DeviceSyncEngine.syncCalendarDownload(appContext, api))
                }
            }
        }
    }

    fun syncPhotosFromGallery() {
        runAction {
            val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
            listOf(DeviceSyncEngine.syncPhotosUpload(appContext, api, sessionStore, deviceId))
        }
    }

    fun syncPhotosPicked(uris: List<Uri>) {
        runAction {
            val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
            listOf(DeviceSyncEngine.syncPhotosUpload(appContext, api, sessionStore, deviceId, uris))
        }
    }

    fun exportVaultToGallery() {
        runAction {
            listOf(DeviceSyncEngine.syncPhotosDownload(appContext, api))
        }
    }

    fun backupMessages() {
        runAction {
            val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
            listOf(MessageBackupEngine.backupHiroChatThreads(appContext, api, deviceId))
        }
    }

    /**
     * Returns the job so a caller such as the merge can wait for the check to finish.
     */
    fun verifyPhoneDuplicates(): Job {
        return viewModelScope.launch {
            _busy.value = true
            try {
                val report = withContext(Dispatchers.IO) {
                    api.verifyContactPhoneDuplicates(40)
                }
                val groups = parseDuplicateGroups(report)
                _duplicateGroups.value = groups
                // An empty list means either no groups in the report or none that survived
                // parsing.
                _statusText.value = if (groups.isEmpty()) {
                    "Žádné duplicitní telefonní čísla v SENTRA agendě"
                } else {
                    "Nalezeno ${groups.size} skupin se stejným číslem — můžete spojit"
                }
            } catch (ex: Exception) {
                _statusText.value = ex.message ?: "Ověření duplicit selhalo"
                // Clears the list on failure so stale groups cannot be merged.
                _duplicateGroups.value = emptyList()
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Uses the group's first key as the merge target and the rest as sources, matching how parsing
     * built them.
     */
    fun mergeDuplicateGroup(group: PhoneDuplicateGroup) {
        viewModelScope.launch {
            _busy.value = true
            try {
                val response = withContext(Dispatchers.IO) {
                    api.mergeContacts(group.targetPersonKey, group.sourcePersonKeys)
                }
                if (response.optBoolean("ok", false)) {
                    _statusText.value = "Spojeno: ${group.labels.joinToString(" + ")}"
                    // Re-runs the check so the merged group disappears from the list and the
                    // status reflects the new state; waited for, so busy stays set until it ends.
                    verifyPhoneDuplicates().join()
                } else {
                    // A response without ok=true is shown using the server's detail text, and the
                    // list is left as it was.
                    _statusText.value = response.optString("detail", "Spojení selhalo")
                }
            } catch (ex: Exception) {
                _statusText.value = ex.message ?: "Spojení selhalo"
            } finally {
                _busy.value = false
            }
        }
    }

    /**
     * Accepts both "items" and "entries" arrays. Rows are keyed by person_key, or by person_name
     * when the key is blank, and trimmed. For example, rows (key "a", name "Anna"), (key "", name
     * "Bob") and (key "", name "") give keys [a, Bob] with target a and sources [Bob]; the third
     * row is dropped.
     */
    private fun parseDuplicateGroups(report: JSONObject): List<PhoneDuplicateGroup> {
        val arr = report.optJSONArray("duplicate_groups") ?: JSONArray()
        val out = mutableListOf<PhoneDuplicateGroup>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val entries = o.optJSONArray("items") ?: o.optJSONArray("entries") ?: JSONArray()
            // Early skip; the check after the loop still matters because rows without a usable key
            // are dropped.
            if (entries.length() < 2) continue
            val keys = mutableListOf<String>()
            val names = mutableListOf<String>()
            for (j in 0 until entries.length()) {
                val row = entries.optJSONObject(j) ?: continue
                val key = row.optString("person_key").ifBlank {
                    row.optString("person_name")
                }.trim()
                if (key.isBlank()) continue
                keys.add(key)
                // Falls back to the key when the name is blank, so each kept row has a label.
                names.add(row.optString("person_name").ifBlank { key })
            }
            if (keys.size < 2) continue
            out.add(
                PhoneDuplicateGroup(
                    o.optString("phone"),
                    keys.first(),
                    keys.drop(1),
                    names,
                ),
            )
        }
        return out
    }

    /**
     * The block runs on the IO dispatcher, so engine calls inside it do not block the main thread.
     */
    private fun runAction(
        block: suspend () -> List<SyncDomainResult>,
    ) {
        viewModelScope.launch {
            _busy.value = true
            // Begins the manual activity before the try, and the finally ends it, so begin and end
            // stay paired on every path that reaches the try.
            SyncActivityTracker.begin(
                "manual",
                "Sync na telefonu",
                "Kontakty, kalendář, média…",
            )
            try {
                _lastResults.value = withContext(Dispatchers.IO) { block() }
                // Launches its own coroutine without waiting, so busy may clear before the new
                // status arrives; on failure it is skipped and the error message stays.
                refreshStatus()
            } catch (ex: Exception) {
                _statusText.value = ex.message ?: "Sync selhal"
            } finally {
                SyncActivityTracker.end("manual")
                _busy.value = false
            }
        }
    }

    companion object {
        /**
         * The returned factory ignores the requested class and always builds this view model, so
         * it must be used only for it.
         */
        fun factory(
            api: MobileApi,
            sessionStore: SessionStore,
            appContext: Context,
            onUnauthorized: () -> Unit,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return SyncHubViewModel(api, sessionStore, appContext, onUnauthorized) as T
                }
            }
    }
}
