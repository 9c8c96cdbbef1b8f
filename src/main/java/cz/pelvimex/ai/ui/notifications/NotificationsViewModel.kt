/*
 * Holds the notification inbox as Compose state that the UI observes, with setters private to this
 * class. load and markAllRead each launch in viewModelScope, run the network calls on the IO
 * dispatcher and write the result or an error message back. An Unauthorized failure calls
 * onUnauthorized and still sets the error text. The companion factory builds the instance with its
 * dependencies.
 */
package cz.pelvimex.ai.ui.notifications

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.NotificationInbox
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The server's notifications inbox: list, unread count, mark all read. */
class NotificationsViewModel(
    private val api: MobileApi,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    /**
     * Stays null until the first successful fetch. A later failure does not clear it.
     */
    var inbox by mutableStateOf<NotificationInbox?>(null)
        private set
    /**
     * Only load sets this flag; markAllRead runs without it.
     */
    var isLoading by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    /** The server's unread count; 0 before the first load. */
    val unreadCount: Int get() = inbox?.unread ?: 0

    fun load() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                inbox = withContext(Dispatchers.IO) { api.getNotifications() }
            } catch (e: Exception) {
                // The unauthorized callback runs first. The error text is still set, falling back
                // to a fixed Czech message when the exception message is null or blank.
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                // A failed reload keeps the last inbox on screen under the error.
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Oznámení se nepodařilo načíst"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Clears any earlier error but does not touch isLoading, so the list stays as it is while the
     * request runs.
     */
    fun markAllRead() {
        viewModelScope.launch {
            errorMessage = null
            try {
                // The inbox is read again afterwards, so the count shown is the server's.
                inbox = withContext(Dispatchers.IO) {
                    // If marking succeeds but the re-fetch fails, the old inbox stays assigned and
                    // the error is shown.
                    api.markAllNotificationsRead()
                    api.getNotifications()
                }
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Označení se nepodařilo"
            }
        }
    }

    companion object {
        /**
         * The factory builds a NotificationsViewModel whatever modelClass is requested, and casts
         * it to T.
         */
        fun factory(api: MobileApi, onUnauthorized: () -> Unit) = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                NotificationsViewModel(api, onUnauthorized) as T
        }
    }
}
