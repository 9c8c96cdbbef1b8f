/*
 * Supplies ViewModelProvider with CamerasViewModel instances that share one api, session store and
 * unauthorized callback.
 */
package cz.pelvimex.ai.ui.cameras

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore

class CamerasViewModelFactory(
    private val api: MobileApi,
    private val sessionStore: SessionStore,
    private val onUnauthorized: () -> Unit
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is never checked, so each call builds a new CamerasViewModel.
        return CamerasViewModel(api, sessionStore, onUnauthorized) as T
    }
}
