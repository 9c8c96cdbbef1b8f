/*
 * Holds one strategy row, with a required id and label and an optional score and note, both kept
 * as text.
 */
package cz.pelvimex.ai.data.api

data class TradingStrategyRow(
    val id: String,
    val label: String,
    val score: String?,
    val note: String?,
)
