/*
 * Pairs an export outcome with an optional detail text, empty by default.
 */
package cz.pelvimex.ai.device

data class VaultExportResult(
    val action: VaultExportAction,
    val detail: String = "",
)
