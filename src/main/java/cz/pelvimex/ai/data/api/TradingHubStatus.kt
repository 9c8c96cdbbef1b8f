/*
 * Reports chart and MT5 connection status with a strategy recommendation; only livePollActive has
 * a default, true.
 */
package cz.pelvimex.ai.data.api

data class TradingHubStatus(
    val chartSource: String?,
    val executionSource: String?,
    val chartOk: Boolean,
    val mt5Connected: Boolean,
    val mt5Message: String?,
    val strategyRecommended: String?,
    val strategyMessage: String?,
    val livePollActive: Boolean = true,
) {
}
