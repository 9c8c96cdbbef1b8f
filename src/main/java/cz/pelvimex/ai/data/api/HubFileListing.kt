/*
 * Groups the entries found at one path under a root key.
 */
package cz.pelvimex.ai.data.api

data class HubFileListing(
    val rootKey: String,
    val path: String,
    val entries: List<HubFileEntry>,
)
