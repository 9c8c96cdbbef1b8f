/*
 * Bundles one trading snapshot, in which hub and bot status are required and the live signal may
 * be null.
 */
package cz.pelvimex.ai.data.api

/**
 * The last three fields default to null, so callers can leave them out.
 */
data class TradingSnapshotResult(
    val hub: TradingHubStatus,
    val bot: TradingBotStatus,
    val live: TradingLiveSignal?,
    val strategies: List<TradingStrategyRow>,
    val mlOutlook: TradingMlOutlook? = null,
    val disciplineGate: TradingDisciplineGate? = null,
    val runtimeJsonHealth: TradingRuntimeJsonHealth? = null,
)
