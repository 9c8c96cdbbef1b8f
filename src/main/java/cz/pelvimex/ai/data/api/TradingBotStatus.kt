/*
 * Holds the trading bot's reported state; defaults describe a disabled, stopped demo session with
 * no open positions or ticks, and the profit and balance fields default to null.
 */
package cz.pelvimex.ai.data.api

data class TradingBotStatus(
    val enabled: Boolean = false,
    val sessionRunning: Boolean = false,
    val mode: String = "demo",
    val armedLive: Boolean = false,
    val liveApproval: String = "none",
    val symbol: String = "XAUUSD",
    val timeframe: String = "M5",
    val openPositions: Int = 0,
    val realizedPnl: Double? = null,
    val currentBalance: Double? = null,
    val dayPnl: Double? = null,
    val weekPnl: Double? = null,
    val ticks: Int = 0,
    val lastTickAt: String? = null,
)
