/*
 * Listing fields of a generated file; only id and title are non-null.
 */
package cz.pelvimex.ai.data.api

data class GeneratedFileEntry(
    val id: String,
    val title: String,
    val path: String?,
    val kind: String?,
    val updatedAt: String?,
)
