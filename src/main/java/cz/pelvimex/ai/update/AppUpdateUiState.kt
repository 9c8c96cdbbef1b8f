package cz.pelvimex.ai.update

import cz.pelvimex.ai.data.api.AppUpdateInfo

/**
 * What the update banner and the settings update card show. The default value is the idle state
 * (nothing checked, nothing offered), which is also what dismissing returns to.
 */
data class AppUpdateUiState(
    val isChecking: Boolean = false,
    val isDownloading: Boolean = false,
    val hasUpdate: Boolean = false,
    val update: AppUpdateInfo? = null,
    // Status text for the banner; takes precedence over the version line.
    val message: String? = null,
    val error: String? = null,
)
