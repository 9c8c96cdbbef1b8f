/*
 * One price bar keyed by a time string, where forming is false unless set.
 */
package cz.pelvimex.ai.data.api

data class TradingOhlcBar(
    val time: String,
    val open: Double,
    val high: Double,
    val low: Double,
    val close: Double,
    val forming: Boolean = false,
)
