package cz.pelvimex.ai.ui.trading

import androidx.compose.ui.graphics.Color

/** Colours of the trading screen; the chart and the cards share them so a side reads the same everywhere. */
object TradingColors {
    val chartBackground = Color(0xFF0E141B)
    val chartGrid = Color(0x14FFFFFF)
    val chartGridStrong = Color(0x33FFFFFF)
    val bull = Color(0xFF26A69A)
    val bear = Color(0xFFEF5350)
    // Zones are drawn over candles, so they stay mostly transparent.
    val buyZone = Color(0x2826A69A)
    val sellZone = Color(0x28EF5350)
    val liveLine = Color(0xFF4FC3F7)
    val glass = Color(0x14FFFFFF)
    val glassBorder = Color(0x26FFFFFF)
    val headerTop = Color(0x3326A69A)
}
