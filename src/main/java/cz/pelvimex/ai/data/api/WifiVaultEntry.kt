/*
 * Carries one entry's id, network SSID, a password flag and a nullable password.
 */
package cz.pelvimex.ai.data.api

/**
 * Being a data class, equality and copy cover all four fields.
 */
data class WifiVaultEntry(
    val entryId: String,
    val ssid: String,
    val hasPassword: Boolean,
    val password: String?
)
