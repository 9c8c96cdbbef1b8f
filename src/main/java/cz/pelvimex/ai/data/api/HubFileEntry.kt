/*
 * Describes one file or directory entry; the size and time fields may be null.
 */
package cz.pelvimex.ai.data.api

data class HubFileEntry(
    val name: String,
    val path: String,
    val isDir: Boolean,
    val sizeBytes: Long?,
    val sizeHuman: String?,
    val modifiedAt: String?,
)
