/*
 * Pairs a required side with nullable confidence, strategy label and entry, target and stop price
 * strings.
 */
package cz.pelvimex.ai.data.api

data class TradingLiveSignal(
    val side: String,
    val confidence: String?,
    val strategyLabel: String?,
    val entryPrice: String?,
    val targetPrice: String?,
    val stopPrice: String?,
)
