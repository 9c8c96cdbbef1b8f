/*
 * Holds the wellness dashboard as Compose state and keeps it in step with the server. load fetches
 * the dashboard on IO. Exercise and medication actions go through runAction, which sends the
 * change and then refetches the dashboard in the same IO block, so after success the screen shows
 * what the server holds. Every failure goes through fail, which sets errorMessage and, for an
 * expired session, calls onUnauthorized.
 */
package cz.pelvimex.ai.ui.wellness

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.WellnessDashboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Wellness dashboard: today's exercises and medication reminders, and marking them done. */
class WellnessViewModel(
    private val api: MobileApi,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    /**
     * Null until the first successful load; a failed load or action leaves the previous value in
     * place.
     */
    var dashboard by mutableStateOf<WellnessDashboard?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Set only by runAction: cleared when an action starts, then filled with the server's message
     * or the success text.
     */
    var actionMessage by mutableStateOf<String?>(null)
        private set

    fun load() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                dashboard = withContext(Dispatchers.IO) { api.getWellnessDashboard() }
            } catch (e: Exception) {
                fail(e, "Wellness se nepodařilo načíst")
            } finally {
                isLoading = false
            }
        }
    }

    /** Records the exercise as done (or not) today; the switch follows the reloaded dashboard. */
    fun toggleExercise(id: String, done: Boolean) {
        runAction(if (done) "Cvičení splněno" else "Cvičení vráceno", "Cvičení se nepodařilo uložit") {
            api.setWellnessExerciseDone(id, done)
        }
    }

    fun markMedicationTaken(id: String) {
        runAction("Lék zapsán jako užitý", "Lék se nepodařilo zapsat") {
            api.markMedicationTaken(id)
        }
    }

    /**
     * Runs [call] on IO and reloads the dashboard, so the screen shows what the server now holds.
     * The server's message, when it sends one, wins over [doneText].
     */
    private fun runAction(doneText: String, failText: String, call: () -> JSONObject) {
        viewModelScope.launch {
            errorMessage = null
            actionMessage = null
            try {
                // The call and the refetch run in order, so the refetch sees the change; if call
                // throws, the refetch is skipped and dashboard is not touched.
                val (res, fresh) = withContext(Dispatchers.IO) { call() to api.getWellnessDashboard() }
                dashboard = fresh
                // optString gives "" for a missing key, so a reply without "message" shows
                // doneText.
                actionMessage = res.optString("message").takeIf { it.isNotBlank() } ?: doneText
            } catch (e: Exception) {
                fail(e, failText)
            }
        }
    }

    private fun fail(e: Exception, fallback: String) {
        // An expired session still sets errorMessage after notifying the caller.
        if (e is MobileApiException.Unauthorized) onUnauthorized()
        errorMessage = e.message?.takeIf { it.isNotBlank() } ?: fallback
    }

    companion object {
        fun factory(api: MobileApi, onUnauthorized: () -> Unit) = object : ViewModelProvider.Factory {
            // The factory builds a WellnessViewModel whatever modelClass asks for.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                WellnessViewModel(api, onUnauthorized) as T
        }
    }
}
