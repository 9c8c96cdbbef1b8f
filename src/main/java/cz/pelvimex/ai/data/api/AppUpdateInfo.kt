/*
 * Holds one offered app update: its id, version, download location and size.
 */
package cz.pelvimex.ai.data.api

data class AppUpdateInfo(
    val updateId: String,
    val versionName: String?,
    val versionCode: Int,
    val downloadUrl: String,
    val artifactName: String?,
    val sizeBytes: Long,
    val autoDownload: Boolean,
)
