/*
 * Holds user profile settings; text fields are nullable, memoryEnabled is required.
 */
package cz.pelvimex.ai.data.api

data class ServerSettingsProfile(
    val displayName: String?,
    val email: String?,
    val locale: String?,
    val assistantName: String?,
    val memoryEnabled: Boolean,
)
