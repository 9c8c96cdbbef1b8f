/*
 * Holds optional identity fields of a user; every property defaults to null.
 */
package cz.pelvimex.ai.data.api

data class MobileUser(
    val id: String? = null,
    val username: String? = null,
    val displayName: String? = null
)
