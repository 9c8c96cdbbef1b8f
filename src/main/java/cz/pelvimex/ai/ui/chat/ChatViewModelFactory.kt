/*
 * Builds ChatViewModel instances for ViewModelProvider, passing along the API, the outbox and the
 * unauthorized callback.
 */
package cz.pelvimex.ai.ui.chat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.OfflineOutbox

class ChatViewModelFactory(
    private val api: MobileApi,
    private val outbox: OfflineOutbox,
    private val onUnauthorized: () -> Unit,
) : ViewModelProvider.Factory {

    /**
     * modelClass is not consulted: each call constructs a new ChatViewModel and casts it to T
     * without a check.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ChatViewModel(api, outbox, onUnauthorized) as T
}
