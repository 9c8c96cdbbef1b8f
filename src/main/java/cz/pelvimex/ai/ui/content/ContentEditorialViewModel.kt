/*
 * Holds the Compose-observable state of a content editorial screen and fills it from MobileApi.
 * load() fetches the inbox for the selected brand, then brands, agents and analytics, one after
 * another on the IO dispatcher. The draft actions each call one API endpoint, put their result or
 * error text in actionMessage, and then (except the analytics refresh) call load() again. Every
 * failure path calls onUnauthorized when the API throws MobileApiException.Unauthorized, and the
 * companion factory builds the model from the same two arguments.
 */
package cz.pelvimex.ai.ui.content

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.ContentAgentSummary
import cz.pelvimex.ai.data.api.ContentAnalyticsItem
import cz.pelvimex.ai.data.api.ContentBrandSummary
import cz.pelvimex.ai.data.api.ContentDraft
import cz.pelvimex.ai.data.api.ContentEditorialOverview
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The API client serves all network calls, and onUnauthorized is run from inside the failing
 * coroutine before its error text is stored.
 */
class ContentEditorialViewModel(
    private val api: MobileApi,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    /**
     * Stays null until the first load() gets through the inbox call.
     */
    var overview by mutableStateOf<ContentEditorialOverview?>(null)
        private set
    var brands by mutableStateOf<List<ContentBrandSummary>>(emptyList())
        private set
    var agents by mutableStateOf<List<ContentAgentSummary>>(emptyList())
        private set
    /**
     * Null means no brand filter; load() sends it to the API as an empty string via orEmpty().
     */
    var selectedBrandId by mutableStateOf<String?>(null)
        private set
    var drafts by mutableStateOf<List<ContentDraft>>(emptyList())
        private set
    var analytics by mutableStateOf<List<ContentAnalyticsItem>>(emptyList())
        private set
    /**
     * Only load() sets this flag, so the draft actions run without showing it.
     */
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Action methods report here, while load() reports into errorMessage. A reload that fails
     * after a successful action therefore leaves the action's text and sets errorMessage as well.
     */
    var actionMessage by mutableStateOf<String?>(null)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Holds the most recently launched load so the next call can cancel it, and so its finally
     * block can tell whether it is still the current one.
     */
    private var loadJob: Job? = null

    fun load() {
        // A newer load cancels the one still running, so older data never lands over newer.
        loadJob?.cancel()
        // The fields are assigned one step at a time, so a failure midway leaves a mix. If
        // getContentAgents throws, overview and brands already hold the new values, while agents,
        // drafts and analytics keep the old ones.
        loadJob = viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val brandId = selectedBrandId.orEmpty()
                val next = withContext(Dispatchers.IO) {
                    api.getContentInbox(brandId = brandId)
                }
                overview = next.overview
                // Fall back to the full brand list when the overview carries no brand summaries
                brands = next.overview.brandSummaries.ifEmpty {
                    withContext(Dispatchers.IO) { api.getContentBrands() }
                }
                agents = withContext(Dispatchers.IO) { api.getContentAgents(brandId = brandId) }
                drafts = next.drafts
                analytics = withContext(Dispatchers.IO) { api.getContentAnalytics() }
            } catch (e: Exception) {
                // Cancellation from a newer load() is rethrown, so it is never shown as an error
                // message.
                if (e is CancellationException) throw e
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                // A null or blank exception message falls back to the fixed Czech text.
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Obsahové agenty se nepodařilo načíst"
            } finally {
                // Runs on both success and failure, so the loading flag never stays set after the
                // last load ends; a cancelled load leaves it to the newer one.
                if (loadJob === coroutineContext[Job]) isLoading = false
            }
        }
    }

    /**
     * A blank id is treated as null. Calling selectBrand("  ") while no brand is selected
     * therefore returns without reloading.
     */
    fun selectBrand(brandId: String?) {
        val normalized = brandId?.takeIf { it.isNotBlank() }
        if (selectedBrandId == normalized) return
        selectedBrandId = normalized
        load()
    }

    fun approve(draftId: String) = decide(draftId, "approve")
    fun reject(draftId: String) = decide(draftId, "reject")

    /**
     * Serves approve and reject, which pass the literal decision strings. On success the draft
     * list is refreshed through load().
     */
    private fun decide(draftId: String, decision: String) {
        viewModelScope.launch {
            actionMessage = null
            try {
                withContext(Dispatchers.IO) { api.decideContentDraft(draftId, decision) }
                // Any decision other than "approve" gets the rejection text; only the two callers
                // above reach this code.
                actionMessage = if (decision == "approve") "Draft schválen" else "Draft zamítnut"
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message ?: "Akce selhala"
            }
        }
    }

    /**
     * The message shown on success is the string returned by the API call, and dryRun is passed
     * through unchanged.
     */
    fun publish(draftId: String, dryRun: Boolean) {
        viewModelScope.launch {
            actionMessage = null
            try {
                actionMessage = withContext(Dispatchers.IO) { api.publishContentDraft(draftId, dryRun) }
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message ?: "Publish selhal"
            }
        }
    }

    /**
     * Re-fetches only the analytics list after the refresh call, without calling load() or
     * touching isLoading.
     */
    fun refreshAnalytics() {
        viewModelScope.launch {
            actionMessage = null
            try {
                actionMessage = withContext(Dispatchers.IO) { api.refreshContentAnalytics() }
                analytics = withContext(Dispatchers.IO) { api.getContentAnalytics() }
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message ?: "Analytics selhaly"
            }
        }
    }

    /**
     * Unlike publish, the success text here is fixed and does not come from the API.
     */
    fun generateVariants(draftId: String) {
        viewModelScope.launch {
            actionMessage = null
            try {
                withContext(Dispatchers.IO) { api.createContentVariantSet(draftId) }
                actionMessage = "A/B varianty vytvořeny"
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message ?: "Varianty selhaly"
            }
        }
    }

    fun pickWinner(draftId: String) {
        viewModelScope.launch {
            actionMessage = null
            try {
                actionMessage = withContext(Dispatchers.IO) { api.decideContentAbTest(draftId) }
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message ?: "Výběr vítěze selhal"
            }
        }
    }

    fun scheduleWinnerReposts(draftId: String) {
        viewModelScope.launch {
            actionMessage = null
            try {
                actionMessage = withContext(Dispatchers.IO) { api.scheduleWinnerReposts(draftId) }
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message ?: "Repost selhal"
            }
        }
    }

    /**
     * brandId defaults to an empty string and is sent as given; it does not fall back to
     * selectedBrandId.
     */
    fun scheduleWinnerPillars(draftId: String, brandId: String = "") {
        viewModelScope.launch {
            actionMessage = null
            try {
                actionMessage = withContext(Dispatchers.IO) { api.scheduleWinnerPillars(draftId, brandId) }
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                actionMessage = e.message ?: "Pilíře selhaly"
            }
        }
    }

    companion object {
        /**
         * The returned factory ignores modelClass and always builds this model, so the unchecked
         * cast holds only when this class is requested.
         */
        fun factory(api: MobileApi, onUnauthorized: () -> Unit): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    ContentEditorialViewModel(api, onUnauthorized) as T
            }
    }
}
