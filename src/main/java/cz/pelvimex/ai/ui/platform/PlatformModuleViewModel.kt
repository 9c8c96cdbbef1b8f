/*
 * Loads one platform module's snapshot from MobileApi and runs its actions, exposing everything as
 * one Compose state. refresh and the actions each set their own flag, call the API on the IO
 * dispatcher, then write the outcome back. A successful action triggers a refresh so the snapshot
 * reflects the change.
 */
package cz.pelvimex.ai.ui.platform

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.PlatformModule

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlatformModuleViewModel(
    private val api: MobileApi,
    private val module: PlatformModule,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    /**
     * Every update replaces the whole value through copy, so readers of state see one consistent
     * value per change.
     */
    private val _state: MutableState<PlatformModuleState> = mutableStateOf(PlatformModuleState())
    val state: State<PlatformModuleState> = _state

    fun refresh() {
        // Ignores calls while a load is pending, including the refresh a finished action requests.
        if (_state.value.isLoading) return
        viewModelScope.launch {
            // A stale error clears as soon as a retry starts, while the old snapshot stays visible
            // during loading.
            _state.value = _state.value.copy(isLoading = true, errorMessage = null)
            try {
                val snapshot = withContext(Dispatchers.IO) { api.platformModule(module) }
                _state.value = _state.value.copy(snapshot = snapshot, isLoading = false)
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) {
                    onUnauthorized()
                }
                // A null or blank exception message falls back to text built from module.title.
                _state.value = _state.value.copy(
                    isLoading = false,
                    errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "${module.title} se nepodařilo načíst",
                )
            }
        }
    }

    fun runAction() {
        // Modules without a dedicated action still complete with the default message.
        runBusy {
            // The branch result becomes actionMessage; null takes the default set in runBusy.
            when (module) {
                PlatformModule.Guard -> api.platformGuardSelfRepair()
                PlatformModule.DarkWeb -> api.platformDarkWebNewCircuit()
                else -> null
            }
        }
    }

    fun miningControl(start: Boolean) {
        runBusy { api.platformMiningControl(start) }
    }

    /**
     * isBusy is separate from isLoading, so an action may start during a load, but a second action
     * is ignored until the first ends.
     */
    private fun runBusy(block: suspend () -> String?) {
        if (_state.value.isBusy) return
        viewModelScope.launch {
            _state.value = _state.value.copy(isBusy = true, errorMessage = null, actionMessage = null)
            try {
                val message = withContext(Dispatchers.IO) { block() }
                _state.value = _state.value.copy(
                    isBusy = false,
                    actionMessage = message ?: "Hotovo",
                )
                // Runs after isBusy is cleared; it does nothing if a load is already in progress.
                refresh()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) {
                    onUnauthorized()
                }
                _state.value = _state.value.copy(
                    isBusy = false,
                    errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Akce selhala",
                )
            }
        }
    }

    companion object {
        /**
         * create ignores modelClass and always returns a PlatformModuleViewModel, hence the
         * unchecked cast.
         */
        fun factory(
            api: MobileApi,
            module: PlatformModule,
            onUnauthorized: () -> Unit,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PlatformModuleViewModel(api, module, onUnauthorized) as T
        }
    }
}
