/*
 * Holds the parsed state of one module: availability, detail, rows, items.
 */
package cz.pelvimex.ai.data.api

data class PlatformModuleSnapshot(
    val module: PlatformModule,
    val available: Boolean,
    val detail: String?,
    val rows: List<PlatformStatusRow>,
    val items: List<PlatformItem>,
)
