package cz.pelvimex.ai.ui.fleet

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.EdgeServer
import cz.pelvimex.ai.data.api.FleetOverview
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Fleet: the server's edge servers with their summary, and a sync of them. */
class FleetViewModel(
    private val api: MobileApi,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    var overview by mutableStateOf<FleetOverview?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isSyncing by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var statusMessage by mutableStateOf<String?>(null)
        private set

    /** Edge servers of the last overview; empty before the first load. */
    val edges: List<EdgeServer> get() = overview?.edgeServers.orEmpty()

    fun load() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                overview = withContext(Dispatchers.IO) { api.getFleetOverview() }
            } catch (e: Exception) {
                fail(e, "Fleet se nepodařilo načíst")
            } finally {
                isLoading = false
            }
        }
    }

    /** Asks the server to sync its edge servers, then shows the refreshed overview. */
    fun sync() {
        if (isSyncing) return
        viewModelScope.launch {
            isSyncing = true
            errorMessage = null
            statusMessage = null
            try {
                val (res, fresh) = withContext(Dispatchers.IO) { api.syncFleet() to api.getFleetOverview() }
                overview = fresh
                statusMessage = res.optString("message").takeIf { it.isNotBlank() } ?: "Synchronizace dokončena"
            } catch (e: Exception) {
                fail(e, "Synchronizace selhala")
            } finally {
                isSyncing = false
            }
        }
    }

    private fun fail(e: Exception, fallback: String) {
        if (e is MobileApiException.Unauthorized) onUnauthorized()
        errorMessage = e.message?.takeIf { it.isNotBlank() } ?: fallback
    }

    companion object {
        fun factory(api: MobileApi, onUnauthorized: () -> Unit) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                FleetViewModel(api, onUnauthorized) as T
        }
    }
}
