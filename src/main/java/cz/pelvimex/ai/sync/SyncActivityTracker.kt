/*
 * Holds in-memory sync state in two observable flows: running local tasks with ids built as
 * "local:" plus the domain, and the latest result per domain. Each change replaces the whole list
 * or map, so collectors always see a new value.
 */
package cz.pelvimex.ai.sync

import cz.pelvimex.ai.data.api.AdminActiveTask
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object SyncActivityTracker {

    private val _localTasks = MutableStateFlow<List<AdminActiveTask>>(emptyList())
    val localTasks: StateFlow<List<AdminActiveTask>> = _localTasks.asStateFlow()

    private val _domainResults = MutableStateFlow<Map<String, SyncDomainResultRecord>>(emptyMap())
    val domainResults: StateFlow<Map<String, SyncDomainResultRecord>> = _domainResults.asStateFlow()

    fun begin(domain: String, title: String, detail: String? = null) {
        val id = "local:$domain"
        // Removing any existing entry first means a repeated begin leaves one task per domain,
        // moved to the end of the list.
        val without = _localTasks.value.filter { it.id != id }
        _localTasks.value = without + AdminActiveTask(
            id = id,
            kind = "sync",
            title = title,
            status = "running",
            detail = detail,
            progress = null,
            local = true,
        )
    }

    fun update(domain: String, detail: String?, progress: Int? = null) {
        val id = "local:$domain"
        _localTasks.value = _localTasks.value.map { task ->
            if (task.id != id) task
            else task.copy(
                detail = detail ?: task.detail,
                progress = progress ?: task.progress,
            )
        }
    }

    fun end(domain: String) {
        val id = "local:$domain"
        _localTasks.value = _localTasks.value.filter { it.id != id }
    }

    fun recordResult(domain: String, ok: Boolean, message: String) {
        // A newer result for the same domain overwrites the older one.
        _domainResults.value = _domainResults.value + (
            domain to SyncDomainResultRecord(domain = domain, ok = ok, message = message)
            )
    }

    /**
     * Only running tasks are cleared; recorded results stay until clearResults.
     */
    fun clear() {
        _localTasks.value = emptyList()
    }

    fun clearResults() {
        _domainResults.value = emptyMap()
    }
}
