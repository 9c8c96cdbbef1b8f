package cz.pelvimex.ai.ui.messenger

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.MessengerHub
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.firstNonBlank
import cz.pelvimex.ai.data.api.mergeJsonObjects
import cz.pelvimex.ai.data.api.parseMessengerConversations
import cz.pelvimex.ai.data.api.parseMessengerHub
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Messenger hub: comms sources, linked devices and the conversations with their unread counts,
 * plus the new-chat dialog (directory of people, creating a direct conversation).
 */
class MessengerViewModel(
    private val api: MobileApi,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    var isLoading by mutableStateOf(false)
        private set

    /** Null until the first load succeeds. */
    var hub by mutableStateOf<MessengerHub?>(null)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** Conversation id to its unread messages; conversations with none are left out. */
    var unreadPerConversation by mutableStateOf<Map<String, Int>>(emptyMap())
        private set

    var showNewChat by mutableStateOf(false)
        private set

    /** People for a new direct chat, as (user id, name). */
    var directory by mutableStateOf<List<Pair<String, String>>>(emptyList())
        private set

    var isCreating by mutableStateOf(false)
        private set

    fun load() {
        viewModelScope.launch {
            isLoading = true
            try {
                refresh()
                errorMessage = null
            } catch (e: MobileApiException.Unauthorized) {
                onUnauthorized()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Messenger se nepodařilo načíst"
            } finally {
                isLoading = false
            }
        }
    }

    /** Loads hub and unread counts together, so the counts always belong to the listed conversations. */
    private suspend fun refresh() {
        val (novyHub, neprectene) = withContext(Dispatchers.IO) {
            // The user id lets a direct conversation be titled by the other member.
            val myUserId = api.me().user.id.orEmpty()
            val konverzace = api.listMessengerConversations()
            val pocty = mergeJsonObjects(konverzace.optJSONArray("conversations")).mapNotNull { row ->
                val id = row.firstNonBlank("conversation_id", "id") ?: return@mapNotNull null
                row.optInt("unread_count", 0).takeIf { it > 0 }?.let { id to it }
            }.toMap()
            parseMessengerHub(api.commsHub(), parseMessengerConversations(konverzace, myUserId)) to pocty
        }
        hub = novyHub
        unreadPerConversation = neprectene
    }

    fun openNewChat() {
        showNewChat = true
        viewModelScope.launch {
            try {
                directory = withContext(Dispatchers.IO) { api.messengerDirectory() }
            } catch (e: MobileApiException.Unauthorized) {
                onUnauthorized()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Seznam lidí se nepodařilo načíst"
            }
        }
    }

    fun closeNewChat() {
        showNewChat = false
    }

    /**
     * Opens (or makes) the direct conversation with [userId]; [onOpened] gets its id after the hub
     * was reloaded, so the conversation is already in [hub].
     */
    fun startDirect(userId: String, onOpened: (String) -> Unit) {
        if (isCreating) return
        isCreating = true
        viewModelScope.launch {
            try {
                val cid = withContext(Dispatchers.IO) { api.createMessengerDirect(userId) }
                refresh()
                showNewChat = false
                onOpened(cid)
            } catch (e: MobileApiException.Unauthorized) {
                onUnauthorized()
            } catch (e: Exception) {
                errorMessage = e.message ?: "Konverzaci se nepodařilo založit"
            } finally {
                isCreating = false
            }
        }
    }

    companion object {
        fun factory(api: MobileApi, onUnauthorized: () -> Unit): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // modelClass is ignored: this factory only ever builds the messenger hub's model.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    MessengerViewModel(api, onUnauthorized) as T
            }
    }
}
