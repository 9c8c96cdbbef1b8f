/*
 * Builds a ConversationViewModel for a ViewModelProvider from the application, API client,
 * conversation id and member ids the factory holds.
 */
package cz.pelvimex.ai.ui.messenger

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import cz.pelvimex.ai.data.api.MobileApi

class ConversationViewModelFactory(
    private val app: Application,
    private val api: MobileApi,
    private val conversationId: String,
    private val memberIds: List<String>
) : ViewModelProvider.Factory {
    /**
     * The cast is unchecked because create returns a ConversationViewModel whatever modelClass is
     * requested.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ConversationViewModel(app, api, conversationId, memberIds) as T
}
