/*
 * Pairs a mobile user with its capabilities and an optional session token.
 */
package cz.pelvimex.ai.data.api

data class AuthProfile(
    val user: MobileUser,
    val capabilities: MobileCapabilities,
    val sessionToken: String? = null,
)
