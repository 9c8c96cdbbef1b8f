/*
 * Holds the Compose-observable state of a learning screen and fills it from the overview,
 * control-plane and autonomous-research endpoints of MobileApi. load and the three action methods
 * each run in viewModelScope and end with refreshAll, which fetches on the IO dispatcher and
 * assigns the state afterwards. A separate polling loop refreshes only the autonomous status.
 * Failures set errorMessage, and a MobileApiException.Unauthorized also fires onUnauthorized. Only
 * polling suppresses errors.
 */
package cz.pelvimex.ai.ui.learning

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.AutonomousLearningStatus
import cz.pelvimex.ai.data.api.LearningItem
import cz.pelvimex.ai.data.api.LearningOverview
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.parseAutonomousLearningStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * onUnauthorized runs on the coroutine's context before errorMessage is set, whenever a load or
 * action fails with MobileApiException.Unauthorized.
 */
class LearningViewModel(
    private val api: MobileApi,
    private val appContext: Context,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    /**
     * Stays null until the first refreshAll completes without throwing.
     */
    var overview by mutableStateOf<LearningOverview?>(null)
        private set
    var autonomous by mutableStateOf<AutonomousLearningStatus?>(null)
        private set
    var controlMode by mutableStateOf<String?>(null)
        private set
    /**
     * Null means that neither the nested control object nor the root JSON has an "enabled" key.
     */
    var controlEnabled by mutableStateOf<Boolean?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Each action sets this to true at its start and clears it in its own finally block.
     */
    var isActionRunning by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var actionMessage by mutableStateOf<String?>(null)
        private set

    /** Overview items in active focus (status active or critical). */
    val activeFocusItems: List<LearningItem>
        get() = overview?.items.orEmpty().filter { it.status?.lowercase() in ACTIVE_STATUSES }

    /** Overview items waiting for review. */
    val queuedFocusItems: List<LearningItem>
        get() = overview?.items.orEmpty().filter { it.status?.lowercase() in QUEUED_STATUSES }

    /**
     * Kept so that startPolling can tell whether a loop is already running and stopPolling can
     * cancel it.
     */
    private var pollJob: Job? = null

    fun startPolling() {
        // This prevents a second concurrent loop. After a cancel the old job is inactive, so a new
        // loop may start.
        if (pollJob?.isActive == true) return
        pollJob = viewModelScope.launch {
            // The first refresh runs immediately and each later one 12 seconds after the previous
            // one finishes. Cancellation during the delay ends the loop.
            while (isActive) {
                refreshStatusQuietly()
                delay(12_000)
            }
        }
    }

    fun stopPolling() {
        pollJob?.cancel()
        pollJob = null
    }

    fun load() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                refreshAll()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                // A null or blank exception message falls back to the fixed text.
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Učení se nepodařilo načíst"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * The three calls run in sequence inside one IO block. If any of them throws, nothing is
     * assigned and the exception propagates to the caller's catch.
     */
    private suspend fun refreshAll() {
        val (ov, control, research) = withContext(Dispatchers.IO) {
            Triple(api.getLearningOverview(), api.getLearningControlPlane(), api.getAutonomousResearchStatus())
        }
        // Assignment happens after withContext returns, so the state is written on the launching
        // coroutine's context rather than on IO.
        overview = ov
        applyControlPlane(control)
        autonomous = parseAutonomousLearningStatus(research)
    }

    /**
     * All exceptions are swallowed, including Unauthorized, so polling never fires onUnauthorized
     * or sets errorMessage.
     */
    private suspend fun refreshStatusQuietly() {
        try {
            val research = withContext(Dispatchers.IO) { api.getAutonomousResearchStatus() }
            autonomous = parseAutonomousLearningStatus(research)
        } catch (_: Exception) {
        }
    }

    fun runAutonomousResearch() {
        viewModelScope.launch {
            isActionRunning = true
            actionMessage = null
            errorMessage = null
            try {
                val res = withContext(Dispatchers.IO) {
                    api.runAutonomousResearch(false)
                }
                // This uses the first non-blank value of "message" or "status_label_human",
                // otherwise the default text.
                actionMessage = res.optStringOrNull("message")
                    ?: res.optStringOrNull("status_label_human")
                    ?: "Autonomní výzkum spuštěn"
                // If this refresh throws, actionMessage keeps its value and errorMessage is set as
                // well.
                refreshAll()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Výzkum se nepodařilo spustit"
            } finally {
                isActionRunning = false
            }
        }
    }

    fun runLearningAlgorithm() {
        viewModelScope.launch {
            isActionRunning = true
            actionMessage = null
            errorMessage = null
            try {
                val res = withContext(Dispatchers.IO) { api.runLearningAlgorithm() }
                actionMessage = res.optStringOrNull("message")
                    ?: res.optStringOrNull("algorithm_id")
                    ?: "Algoritmus spuštěn"
                refreshAll()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Algoritmus se nepodařilo spustit"
            } finally {
                isActionRunning = false
            }
        }
    }

    fun uploadDatasetImages(uris: List<Uri>) {
        // An empty list returns without touching any state or the busy flag.
        if (uris.isEmpty()) return
        viewModelScope.launch {
            isActionRunning = true
            actionMessage = null
            errorMessage = null
            var ok = 0
            try {
                withContext(Dispatchers.IO) {
                    for (uri in uris) {
                        val resolver = appContext.contentResolver
                        val mime = resolver.getType(uri) ?: "image/jpeg"
                        // A URI whose stream cannot be opened is skipped and not counted in ok.
                        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: continue
                        // For example, a last segment of "folder/pic.png" gives "pic.png". A
                        // missing or blank name becomes "sample.jpg".
                        val fileName = uri.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() }
                            ?: "sample.jpg"
                        // An exception here jumps to the catch and skips the remaining URIs.
                        // Earlier uploads are not reported in actionMessage.
                        api.uploadLearningDatasetImage(bytes, fileName, mime)
                        ok++
                    }
                }
                // For example, with ok = 3 the message reads "Nahráno 3 obrázků do datasetu".
                actionMessage = if (ok > 0) {
                    "Nahráno $ok obrázků do datasetu"
                } else {
                    "Žádný obrázek se nepodařilo nahrát"
                }
                refreshAll()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Upload datasetu selhal"
            } finally {
                isActionRunning = false
            }
        }
    }

    private fun applyControlPlane(json: JSONObject) {
        // The "config" object is preferred, then "control", then the root itself. For
        // {"mode":"auto","config":{"enabled":false}}, mode is "auto" (taken from the root) and
        // enabled is false.
        val ctrl = json.optJSONObject("config") ?: json.optJSONObject("control") ?: json
        controlMode = ctrl.optStringOrNull("mode") ?: json.optStringOrNull("mode")
        controlEnabled = when {
            // optBoolean returns the default true when the value is neither a boolean nor the
            // string "true" or "false". For example, "yes" yields true.
            ctrl.has("enabled") -> ctrl.optBoolean("enabled", true)
            json.has("enabled") -> json.optBoolean("enabled", true)
            else -> null
        }
    }

    /**
     * optString yields an empty string for a missing key and "null" for a JSON null. Mapping both,
     * and blank, to null lets the elvis fallback chains reach their next candidate.
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (isNull(key)) null else optString(key).trim().ifEmpty { null }

    /**
     * Cancelling here keeps the loop from outliving the ViewModel, and it also resets pollJob.
     */
    override fun onCleared() {
        stopPolling()
        super.onCleared()
    }

    companion object {
        /**
         * Statuses are lowercased before matching, so "Critical" is counted. A null status matches
         * neither set.
         */
        private val ACTIVE_STATUSES = setOf("active", "critical", "in_progress")
        private val QUEUED_STATUSES = setOf("needs_review", "review", "queued", "pending")

        /**
         * The factory ignores modelClass and always builds a LearningViewModel with the given
         * dependencies.
         */
        fun factory(
            api: MobileApi,
            appContext: Context,
            onUnauthorized: () -> Unit,
        ) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                LearningViewModel(api, appContext, onUnauthorized) as T
        }
    }
}
