package cz.pelvimex.ai.ui.trading

/**
 * Indicator values indexed like the chart's full bar list. The default instance holds five empty
 * arrays, which the chart's drawSeries simply draws nothing from.
 */
class ChartIndicatorSeries(
    val sma20: DoubleArray = DoubleArray(0),
    val ema12: DoubleArray = DoubleArray(0),
    val bbUpper: DoubleArray = DoubleArray(0),
    val bbMid: DoubleArray = DoubleArray(0),
    val bbLower: DoubleArray = DoubleArray(0),
)
