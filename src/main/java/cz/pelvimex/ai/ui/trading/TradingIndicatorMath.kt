/*
 * Derives per-bar indicator arrays from closing prices: a trailing average that also serves as the
 * Bollinger middle band, bands two standard deviations either side, and a 12-period exponential
 * average.
 */
package cz.pelvimex.ai.ui.trading

import cz.pelvimex.ai.data.api.TradingOhlcBar

object TradingIndicatorMath {
    fun compute(bars: List<TradingOhlcBar>): ChartIndicatorSeries {
        if (bars.isEmpty()) return ChartIndicatorSeries()
        val closes = DoubleArray(bars.size) { bars[it].close }
        val sma = DoubleArray(bars.size)
        val emaFast = DoubleArray(bars.size)
        val bollingerMid = DoubleArray(bars.size)
        val bollingerUp = DoubleArray(bars.size)
        val bollingerDown = DoubleArray(bars.size)
        var ema = closes.first()
        val alpha = 2.0 / (12.0 + 1.0)
        for (index in bars.indices) {
            // The window holds up to 20 closes, and early bars use fewer: index 5 averages closes
            // 0 through 5.
            val window = closes.slice((index - 19).coerceAtLeast(0)..index)
            val average = window.average()
            sma[index] = average
            bollingerMid[index] = average
            val variance = window.map { (it - average) * (it - average) }.average()
            val deviation = 2.0 * kotlin.math.sqrt(variance)
            bollingerUp[index] = average + deviation
            bollingerDown[index] = average - deviation
            // With alpha = 2/13 ≈ 0.154, each new close weighs about 15% and the previous EMA
            // about 85%, and index 0 seeds from the first close.
            ema = if (index == 0) closes[index] else closes[index] * alpha + ema * (1 - alpha)
            emaFast[index] = ema
        }
        return ChartIndicatorSeries(sma, emaFast, bollingerUp, bollingerMid, bollingerDown)
    }
}
