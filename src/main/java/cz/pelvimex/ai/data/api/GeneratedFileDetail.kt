/*
 * Details of one generated file; sizeBytes is null unless a non-negative size arrived.
 */
package cz.pelvimex.ai.data.api

data class GeneratedFileDetail(
    val id: String,
    val title: String,
    val path: String?,
    val kind: String?,
    val contentPreview: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
)
