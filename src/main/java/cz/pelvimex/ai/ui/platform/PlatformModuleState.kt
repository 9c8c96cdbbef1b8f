/*
 * Immutable UI state for one platform module: snapshot, separate loading and busy flags, and
 * messages.
 */
package cz.pelvimex.ai.ui.platform

import cz.pelvimex.ai.data.api.PlatformModuleSnapshot

data class PlatformModuleState(
    val snapshot: PlatformModuleSnapshot? = null,
    val isLoading: Boolean = false,
    val isBusy: Boolean = false,
    val errorMessage: String? = null,
    val actionMessage: String? = null,
)
