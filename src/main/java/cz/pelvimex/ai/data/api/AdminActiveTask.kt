/*
 * One task row; parseAdminActiveTasks sets local to false and leaves progress null when absent.
 */
package cz.pelvimex.ai.data.api

data class AdminActiveTask(
    val id: String,
    val kind: String,
    val title: String,
    val status: String,
    val detail: String?,
    val progress: Int?,
    val active: Boolean = true,
    val local: Boolean = false
)
