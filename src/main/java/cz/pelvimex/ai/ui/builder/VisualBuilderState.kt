/*
 * Snapshot of the visual page builder's state: target folder, page title, current blocks, offered
 * block types, busy flag and optional status.
 */
package cz.pelvimex.ai.ui.builder

data class VisualBuilderState(
    val folderPath: String = "",
    val title: String = "SENTRA Visual Page",
    val blocks: List<VisualBlockUi> = emptyList(),
    val blockTypes: List<String> = listOf("hero", "navbar", "section", "product_card", "feed_item", "button", "footer"),
    val busy: Boolean = false,
    val status: String? = null
)
