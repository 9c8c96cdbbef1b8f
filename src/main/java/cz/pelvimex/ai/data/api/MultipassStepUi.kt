/*
 * Describes one multi-pass step row, with a status that defaults to "pending".
 */
package cz.pelvimex.ai.data.api

data class MultipassStepUi(
    val index: Int,
    val title: String,
    val status: String = "pending",
)
