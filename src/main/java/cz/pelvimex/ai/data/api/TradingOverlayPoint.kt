/*
 * Anchors a single price to a bar through that bar's time string.
 */
package cz.pelvimex.ai.data.api

data class TradingOverlayPoint(
    val barTime: String,
    val price: Double,
)
