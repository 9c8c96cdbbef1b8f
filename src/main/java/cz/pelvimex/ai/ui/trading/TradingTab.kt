/*
 * Tabs of the trading screen, each carrying its Czech display label.
 */
package cz.pelvimex.ai.ui.trading

enum class TradingTab(val label: String) {
    CHART("Graf"),
    SIGNAL("Signál"),
    BOT("Bot"),
    MORE("Více"),
}
