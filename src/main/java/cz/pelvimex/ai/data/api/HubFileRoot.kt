package cz.pelvimex.ai.data.api

/**
 * One root of the server's file hub; label falls back to key in parseHubFileRoots.
 */
data class HubFileRoot(
    val key: String,
    val label: String,
)
