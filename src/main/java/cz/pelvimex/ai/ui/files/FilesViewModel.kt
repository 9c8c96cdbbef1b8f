/*
 * Holds the state for a three-tab file browser: a folder tree on the server hub, generated files
 * from the API, and backup files in user-visible device storage. Each tab switch or hub navigation
 * step first changes tab, hubRootKey or hubPath and then calls load, which fetches the matching
 * data on the IO dispatcher and writes it into Compose state for the UI. Previews and details load
 * in separate coroutines tracked by isLoadingDetail, while list loads use isLoading. Both kinds of
 * load clear errorMessage first. An Unauthorized API error calls onUnauthorized before the error
 * text is stored.
 */
package cz.pelvimex.ai.ui.files

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.backup.UserVisibleStorage
import cz.pelvimex.ai.data.api.GeneratedFileDetail
import cz.pelvimex.ai.data.api.GeneratedFileEntry
import cz.pelvimex.ai.data.api.HubFileEntry
import cz.pelvimex.ai.data.api.HubFilePreview
import cz.pelvimex.ai.data.api.HubFileRoot
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onUnauthorized is called only for Unauthorized errors from API calls. Reads of local backups
 * never call it.
 */
class FilesViewModel(
    private val api: MobileApi,
    private val appContext: Context,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {

    var tab by mutableStateOf(FilesTab.Hub)
        private set
    var files by mutableStateOf<List<GeneratedFileEntry>>(emptyList())
        private set
    var hubRoots by mutableStateOf<List<HubFileRoot>>(emptyList())
        private set
    var hubEntries by mutableStateOf<List<HubFileEntry>>(emptyList())
        private set
    /**
     * A blank key means no root is chosen yet, and loadHub then picks the first root the server
     * returns.
     */
    var hubRootKey by mutableStateOf("")
        private set
    /**
     * The path is relative to the chosen root and uses '/' between segments. A blank path means
     * the root folder itself.
     */
    var hubPath by mutableStateOf("")
        private set
    var hubPreview by mutableStateOf<HubFilePreview?>(null)
        private set
    var localBackups by mutableStateOf<List<UserVisibleStorage.BackupFileEntry>>(emptyList())
        private set
    var selectedDetail by mutableStateOf<GeneratedFileDetail?>(null)
        private set
    var selectedLocalPreview by mutableStateOf<String?>(null)
        private set
    var selectedLocalTitle by mutableStateOf<String?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isLoadingDetail by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set

    val localFolderLabel: String
        get() = UserVisibleStorage.userVisiblePathLabel(UserVisibleStorage.MESSAGES_REL_PATH)

    /**
     * For example, root "docs" with path "a/b" shows "docs/a/b", and root "docs" with a blank path
     * shows just "docs".
     */
    val hubBreadcrumb: String
        get() = if (hubRootKey.isBlank()) {
            "Vyberte kořen"
        } else {
            "$hubRootKey${if (hubPath.isBlank()) "" else "/$hubPath"}"
        }

    fun selectTab(next: FilesTab) {
        tab = next
        load()
    }

    /**
     * Each call starts a new coroutine without cancelling earlier ones. Only loadHub discards
     * results that come back after the user has moved on.
     */
    fun load() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                when (tab) {
                    FilesTab.Hub -> loadHub()
                    FilesTab.Generated -> {
                        files = withContext(Dispatchers.IO) { api.getGeneratedFiles() }
                    }
                    FilesTab.Device -> {
                        localBackups = withContext(Dispatchers.IO) {
                            UserVisibleStorage.listFiles(appContext, UserVisibleStorage.MESSAGES_REL_PATH)
                        }
                    }
                }
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                // A null or blank message falls back to the default text.
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Soubory se nepodařilo načíst"
            } finally {
                isLoading = false
            }
        }
    }

    private suspend fun loadHub() {
        hubRoots = withContext(Dispatchers.IO) { api.getHubFileRoots() }
        // The first root is picked only when none is chosen, so reloading keeps the user in the
        // current root and folder.
        if (hubRootKey.isBlank() && hubRoots.isNotEmpty()) {
            hubRootKey = hubRoots.first().key
            hubPath = ""
        }
        if (hubRootKey.isBlank()) {
            hubEntries = emptyList()
            return
        }
        // Root and path are captured before the suspending call so the check below can tell
        // whether the user navigated while the request was running.
        val root = hubRootKey
        val path = hubPath
        val result = withContext(Dispatchers.IO) { api.listHubFiles(root, path) }
        // A listing that returns after another folder was opened is dropped; that folder's own
        // load fills the list.
        if (root != hubRootKey || path != hubPath) return
        // Directories first, then case-insensitive by name.
        hubEntries = result.entries.sortedWith(
            compareByDescending<HubFileEntry> { it.isDir }.thenBy { it.name.lowercase() },
        )
    }

    fun openHubRoot(rootKey: String) {
        hubRootKey = rootKey
        hubPath = ""
        hubPreview = null
        load()
    }

    fun openHubEntry(entry: HubFileEntry) {
        if (entry.isDir) {
            // The entry's own path replaces hubPath outright, so entry paths are treated as full
            // paths from the root, not as names inside the current folder.
            hubPath = entry.path
            hubPreview = null
            load()
            return
        }
        viewModelScope.launch {
            isLoadingDetail = true
            errorMessage = null
            try {
                // The read uses the current root and does not change hubPath, so the listing
                // behind the preview stays where it was.
                hubPreview = withContext(Dispatchers.IO) { api.readHubFile(hubRootKey, entry.path) }
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                errorMessage = e.message ?: "Soubor se nepodařilo načíst"
            } finally {
                isLoadingDetail = false
            }
        }
    }

    fun hubNavigateUp() {
        if (hubPath.isBlank()) return
        // For example, "a/b/c" becomes "a/b". A path with no slash, such as "a", becomes "", which
        // is the root.
        hubPath = hubPath.substringBeforeLast('/', "")
        hubPreview = null
        load()
    }

    fun closeHubPreview() {
        hubPreview = null
    }

    fun openDetail(entryId: String) {
        viewModelScope.launch {
            isLoadingDetail = true
            errorMessage = null
            try {
                // The result is shown through selectedDetail until closeDetail clears it.
                selectedDetail = withContext(Dispatchers.IO) {
                    api.getGeneratedFileDetail(entryId)
                }
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                errorMessage = e.message ?: "Detail souboru se nepodařilo načíst"
            } finally {
                isLoadingDetail = false
            }
        }
    }

    fun openLocalBackup(entry: UserVisibleStorage.BackupFileEntry) {
        viewModelScope.launch {
            isLoadingDetail = true
            errorMessage = null
            // The title is set before the read so the name can be shown while loading. If the read
            // fails, the title stays set and the preview is null.
            selectedLocalTitle = entry.displayName
            try {
                val content = withContext(Dispatchers.IO) {
                    UserVisibleStorage.readTextFile(appContext, entry.uri)
                }
                // Only the beginning of the file is shown in the preview.
                selectedLocalPreview = content.take(24_000)
            } catch (e: Exception) {
                // No onUnauthorized call here, because this read does not go through the API.
                errorMessage = e.message ?: "Soubor se nepodařilo otevřít"
                selectedLocalPreview = null
            } finally {
                isLoadingDetail = false
            }
        }
    }

    /**
     * A single close action clears every detail and preview state, so it dismisses whichever view
     * is open.
     */
    fun closeDetail() {
        selectedDetail = null
        selectedLocalPreview = null
        selectedLocalTitle = null
        hubPreview = null
    }

    companion object {
        /**
         * Every create call builds a new FilesViewModel from the same captured arguments and
         * ignores modelClass.
         */
        fun factory(
            api: MobileApi,
            appContext: Context,
            onUnauthorized: () -> Unit,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                FilesViewModel(api, appContext, onUnauthorized) as T
        }
    }
}
