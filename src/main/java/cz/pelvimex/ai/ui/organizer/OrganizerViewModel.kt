/*
 * Holds the organizer screen's state in Compose-observable properties and runs every MobileApi
 * call on the IO dispatcher. load fetches the dashboard, merges in a separately fetched event
 * list, drops past events and publishes the result as one dashboard. The editor flow goes from an
 * open call through updateDraft to save or delete; a successful save or delete clears the draft
 * and calls load again. An Unauthorized error from any request fires onUnauthorized before its
 * message is shown.
 */
package cz.pelvimex.ai.ui.organizer

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.OrganizerDashboard
import cz.pelvimex.ai.data.api.OrganizerDay
import cz.pelvimex.ai.data.api.OrganizerEvent
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class OrganizerViewModel(
    private val api: MobileApi,
    private val onUnauthorized: () -> Unit
) : ViewModel() {
    var dashboard by mutableStateOf<OrganizerDashboard?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isSaving by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var actionMessage by mutableStateOf<String?>(null)
        private set
    var editorDraft by mutableStateOf<OrganizerEventDraft?>(null)
        private set
    /**
     * Starts at the first day of the current month; this and vybranyDen are the only properties
     * callers can set directly.
     */
    var mesic by mutableStateOf(LocalDate.now().withDayOfMonth(1))
    var vybranyDen by mutableStateOf(LocalDate.now())

    /** Upcoming days of the last dashboard; empty before the first load. */
    val days: List<OrganizerDay> get() = dashboard?.days.orEmpty()
    /**
     * The == true check makes this false until a dashboard has been loaded.
     */
    val hasLightRag: Boolean get() = dashboard?.hasLightRag == true

    fun load() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val fetched = withContext(Dispatchers.IO) { api.getOrganizerDashboard() }
                // A failure of this second request is swallowed, Unauthorized included, so the
                // dashboard still shows with only its own events.
                val extra = try {
                    withContext(Dispatchers.IO) { api.getOrganizerEvents() }
                } catch (e: Exception) {
                    emptyList()
                }
                // startAt's first ten characters are compared as strings with today's yyyy-MM-dd
                // text, which orders correctly only for ISO-formatted starts. distinctBy keeps the
                // dashboard's copy of a duplicated id. sortedBy puts events with a null startAt
                // first.
                val todayIso = LocalDate.now().toString()
                // Keep events without a start date and those starting today or later
                val upcomingEvents = (fetched.events + extra)
                    .distinctBy { it.id }
                    .filter { event -> event.startAt?.take(10)?.let { datum -> datum.isBlank() || datum >= todayIso } ?: true }
                    .sortedBy { it.startAt }
                // copy keeps every other dashboard field and replaces only the events.
                dashboard = fetched.copy(events = upcomingEvents)
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                // A null or blank exception message falls back to the fixed text.
                errorMessage = e.message.takeIf { !it.isNullOrBlank() } ?: "Organizér se nepodařilo načíst"
            } finally {
                isLoading = false
            }
        }
    }

    fun openCreateEditor() {
        editorDraft = OrganizerEventDraft()
        actionMessage = null
    }

    /**
     * Null fields become empty strings so every draft field holds a string.
     */
    fun openEditEditor(event: OrganizerEvent) {
        editorDraft = OrganizerEventDraft(
            eventId = event.id,
            title = event.title,
            startsAt = event.startAt.orEmpty(),
            endsAt = event.endAt.orEmpty(),
            status = event.status.orEmpty(),
            location = event.location.orEmpty(),
            notes = event.notes.orEmpty()
        )
        actionMessage = null
    }

    /**
     * Does nothing when no editor is open.
     */
    fun updateDraft(transform: (OrganizerEventDraft) -> OrganizerEventDraft) {
        editorDraft = editorDraft?.let(transform)
    }

    fun dismissEditor() {
        editorDraft = null
    }

    fun saveEditor() {
        val draft = editorDraft ?: return
        // Validation fails locally and no request is sent.
        if (draft.title.isBlank() || draft.startsAt.isBlank()) {
            actionMessage = "Vyplňte název a začátek"
            return
        }
        viewModelScope.launch {
            isSaving = true
            actionMessage = null
            errorMessage = null
            try {
                // The draft was captured before launch, so edits made during the save are not
                // sent.
                withContext(Dispatchers.IO) { api.saveOrganizerEvent(draft) }
                editorDraft = null
                actionMessage = "Událost uložena"
                // load starts its own coroutine, so isSaving resets without waiting for the
                // reload.
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message.takeIf { !it.isNullOrBlank() } ?: "Uložení selhalo"
            } finally {
                isSaving = false
            }
        }
    }

    fun deleteEditorEvent() {
        val draft = editorDraft ?: return
        // Only a draft opened from an existing event has an id; for a new draft this returns
        // silently.
        val id = draft.eventId ?: return
        viewModelScope.launch {
            isSaving = true
            actionMessage = null
            try {
                withContext(Dispatchers.IO) { api.deleteOrganizerEvent(id) }
                editorDraft = null
                actionMessage = "Událost smazána"
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message.takeIf { !it.isNullOrBlank() } ?: "Smazání selhalo"
            } finally {
                isSaving = false
            }
        }
    }

    companion object {
        /**
         * The factory ignores modelClass and always builds an OrganizerViewModel with the captured
         * api and callback, hence the unchecked cast.
         */
        fun factory(api: MobileApi, onUnauthorized: () -> Unit): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    OrganizerViewModel(api, onUnauthorized) as T
            }
    }
}
