/*
 * Counts as active only while at least one task is flagged active.
 */
package cz.pelvimex.ai.data.api

data class AdminActiveTasksSnapshot(
    val tasks: List<AdminActiveTask> = emptyList()
) {
    val hasActive: Boolean get() = tasks.any { it.active }
}
