/*
 * Holds the trading screen's state as Compose snapshot state and loads it from MobileApi on the IO
 * dispatcher, inside viewModelScope. load fetches a full snapshot, then starts a
 * chart-and-predictions enrichment and an overlay refresh. Live ticks and pulses patch that state
 * in between. Each async path captures symbol and timeframe before its request; it then drops
 * stale replies, either by comparing that pair again or by a generation counter. Every fetch
 * outcome updates a shared connection-health counter. User preferences are written through to
 * SessionStore as they change.
 */
package cz.pelvimex.ai.ui.trading

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.TradingBotStatus
import cz.pelvimex.ai.data.api.TradingChartState
import cz.pelvimex.ai.data.api.TradingDisciplineGate
import cz.pelvimex.ai.data.api.TradingFeed
import cz.pelvimex.ai.data.api.TradingHubStatus
import cz.pelvimex.ai.data.api.TradingRuntimeJsonHealth
import cz.pelvimex.ai.data.api.TradingSnapshotResult
import cz.pelvimex.ai.data.api.patchedWithLiveTick
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.push.TradingLocalNotifier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TradingViewModel(
    private val api: MobileApi,
    private val sessionStore: SessionStore,
    private val appContext: Context,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {
    /**
     * Fixed choices offered to the UI; changeSymbol and changeTimeframe do not check their input
     * against these lists.
     */
    val timeframes = listOf("M1", "M5", "M15", "H1")
    val symbols = listOf("XAUUSD", "EURUSD", "GBPUSD", "USDJPY", "BTCUSD", "US500")

    /**
     * Initial symbol and timeframe come from SessionStore, so a reopened screen resumes the last
     * pair.
     */
    var symbol by mutableStateOf(sessionStore.tradingSymbol)
        private set
    var timeframe by mutableStateOf(sessionStore.tradingTimeframe)
        private set

    var feed by mutableStateOf<TradingFeed?>(null)
        private set
    var chart by mutableStateOf<TradingChartState?>(null)
        private set
    var hubStatus by mutableStateOf<TradingHubStatus?>(null)
        private set
    var botStatus by mutableStateOf<TradingBotStatus?>(null)
        private set
    var disciplineGate by mutableStateOf<TradingDisciplineGate?>(null)
        private set
    var runtimeJsonHealth by mutableStateOf<TradingRuntimeJsonHealth?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    var isEnriching by mutableStateOf(false)
        private set
    var isPublishing by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var statusMessage by mutableStateOf<String?>(null)
        private set

    var consecutiveFailures by mutableIntStateOf(0)
        private set
    var connectionHealthy by mutableStateOf(true)
        private set
    var lastSuccessfulFetchAt by mutableLongStateOf(0L)
        private set
    /**
     * Side of the last applied live signal, kept as plain state because only refreshPulse reads
     * it, to detect a change.
     */
    private var lastLiveSide: String? = null

    var lastLiveTickAt by mutableLongStateOf(0L)
        private set

    var notifyOnPublish by mutableStateOf(sessionStore.tradingNotifyOnPublish)
        private set
    var alarmOnSignalChange by mutableStateOf(sessionStore.tradingAlarmOnSignalChange)
        private set
    var livePollEnabled by mutableStateOf(sessionStore.tradingLivePollEnabled)
        private set
    /**
     * Not persisted; applySnapshot resets it to 400 or 1000 according to the hub's chart source.
     */
    var livePollIntervalMs by mutableLongStateOf(1000L)
        private set

    var showSma20 by mutableStateOf(sessionStore.tradingShowSma20)
        private set
    var showEma12 by mutableStateOf(sessionStore.tradingShowEma12)
        private set
    var showBb by mutableStateOf(sessionStore.tradingShowBb)
        private set

    var selectedTab by mutableStateOf(TradingTab.CHART)
        private set

    fun selectTab(tab: TradingTab) {
        selectedTab = tab
    }

    /**
     * Unlike most fields, these four flags have public setters, so the UI can assign them directly
     * as well as through the toggle methods.
     */
    var historySectionExpanded by mutableStateOf(false)
    var infraSectionExpanded by mutableStateOf(false)
    var settingsSectionExpanded by mutableStateOf(false)
    var strategiesSectionExpanded by mutableStateOf(false)
    var expandedPredictionIds by mutableStateOf<Set<String>>(emptySet())
        private set

    /**
     * Reloads everything for the current pair; the enrich and overlay steps after the try run
     * after a failure too, but not after the stale-pair early return.
     */
    fun load() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                val sym = symbol
                val tf = timeframe
                val result = withContext(Dispatchers.IO) {
                    api.getTradingSnapshot(sym, tf, includeMl = true)
                }
                // A snapshot for a pair the user has left is dropped; the newer load fills it in.
                if (sym != symbol || tf != timeframe) return@launch
                markConnectionSuccess()
                applySnapshot(result)
            } catch (e: Exception) {
                markConnectionFailure(e)
                if (e is MobileApiException.Unauthorized) {
                    onUnauthorized()
                }
                // A null or blank exception message falls back to the fixed text.
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Trading se nepodařilo načíst"
            } finally {
                isLoading = false
            }
            // Both follow-ups are forced, so a fresh load always supersedes any enrichment or
            // overlay still running for an older pair.
            enrichInBackground(force = true)
            refreshOverlay(force = true)
        }
    }

    /**
     * Bumped by each enrichInBackground call; only the coroutine holding the latest value may
     * write state or clear isEnriching.
     */
    private var enrichGeneration = 0

    private fun enrichInBackground(force: Boolean = false) {
        // Without force, a call while an enrichment runs is ignored rather than queued.
        if (isEnriching && !force) {
            return
        }
        val generation = ++enrichGeneration
        viewModelScope.launch {
            isEnriching = true
            try {
                val sym = symbol
                val tf = timeframe
                coroutineScope {
                    // Chart and predictions load in parallel; runCatching turns either failure
                    // into null so the other result is still used.
                    val chartDeferred = async(Dispatchers.IO) {
                        runCatching { api.getTradingChart(sym, tf, limit = 80) }.getOrNull()
                    }
                    val predictionsDeferred = async(Dispatchers.IO) {
                        runCatching { api.getTradingPredictionsOnly(limit = 25, sym, tf) }.getOrNull()
                    }
                    val newChart = chartDeferred.await()
                    val predictions = predictionsDeferred.await()
                    // A newer enrichment has started while these ran; leave the state to it.
                    if (generation != enrichGeneration) {
                        return@coroutineScope
                    }
                    // A failed chart fetch keeps the previous chart, but failed predictions become
                    // an empty list in the rebuilt feed.
                    newChart?.let { chart = it }
                    val currentFeed = feed
                    feed = TradingFeed(
                        predictions = predictions ?: emptyList(),
                        live = currentFeed?.live,
                        mlOutlook = currentFeed?.mlOutlook,
                        strategies = currentFeed?.strategies ?: emptyList(),
                        error = currentFeed?.error,
                    )
                }
            } catch (_: Exception) {
                // Best-effort obohacení; hotový snapshot zůstává v UI.
            } finally {
                // An older coroutine finishing late must not clear the flag while a newer
                // enrichment is still running.
                if (generation == enrichGeneration) {
                    isEnriching = false
                }
            }
        }
    }

    /**
     * Works like enrichGeneration: a reply from an earlier refreshOverlay call is discarded once a
     * later call has started.
     */
    private var overlayGeneration = 0

    fun refreshOverlay(force: Boolean = false) {
        // Unforced calls yield to a running enrichment.
        if (!force && isEnriching) {
            return
        }
        val generation = ++overlayGeneration
        viewModelScope.launch {
            try {
                val sym = symbol
                val tf = timeframe
                val overlay = withContext(Dispatchers.IO) {
                    api.getTradingOverlayRefresh(sym, tf, limit = 80)
                }
                if (generation != overlayGeneration) {
                    return@launch
                }
                // Bubbles and shapes are grafted onto the existing chart; with no chart yet, the
                // overlay is dropped and chart stays null.
                chart = chart?.copy(bubbles = overlay.bubbles, shapes = overlay.shapes) ?: chart
                // A null mlOutlook leaves the feed untouched; otherwise the feed is rebuilt with
                // only the outlook replaced.
                overlay.mlOutlook?.let { ml ->
                    val currentFeed = feed
                    feed = TradingFeed(
                        predictions = currentFeed?.predictions ?: emptyList(),
                        live = currentFeed?.live,
                        mlOutlook = ml,
                        strategies = currentFeed?.strategies ?: emptyList(),
                        error = currentFeed?.error,
                    )
                }
            } catch (_: Exception) {
                // Best-effort obohacení bublin.
            }
        }
    }

    /**
     * Shared by load and refreshPulse. Hub, bot, gate and health are replaced outright. In the
     * feed, predictions are kept from the previous feed, and mlOutlook and strategies fall back to
     * the old values when the snapshot has none or an empty list.
     */
    private fun applySnapshot(result: TradingSnapshotResult) {
        hubStatus = result.hub
        botStatus = result.bot
        disciplineGate = result.disciplineGate
        runtimeJsonHealth = result.runtimeJsonHealth
        val currentFeed = feed
        feed = TradingFeed(
            predictions = currentFeed?.predictions ?: emptyList(),
            live = result.live,
            mlOutlook = result.mlOutlook ?: currentFeed?.mlOutlook,
            strategies = result.strategies.ifEmpty { currentFeed?.strategies ?: emptyList() },
            error = currentFeed?.error,
        )
        lastLiveSide = result.live?.side
        val source = result.hub.chartSource?.lowercase()
        // Example: chartSource "Market-Stream" lowercases to "market-stream" and gives 400 ms; a
        // null source becomes "" and gives 1000 ms.
        livePollIntervalMs = if ((source ?: "").startsWith("market")) 400L else 1000L
    }

    private fun markConnectionSuccess() {
        consecutiveFailures = 0
        connectionHealthy = true
        lastSuccessfulFetchAt = System.currentTimeMillis()
    }

    private fun markConnectionFailure(ex: Exception) {
        consecutiveFailures += 1
        // Health survives two failures in a row: after failures 1 and 2 it stays true, and the
        // third sets it false until the next success resets the count.
        connectionHealthy = consecutiveFailures < 3
        // An unauthorized error marks the connection unhealthy at once, regardless of the count.
        if (ex is MobileApiException.Unauthorized) {
            connectionHealthy = false
        }
    }

    fun changeSymbol(sym: String) {
        // Input is uppercased before comparing, so "xauusd" while "XAUUSD" is selected is a no-op
        // with no reload.
        val normalized = sym.uppercase()
        if (normalized == this.symbol) {
            return
        }
        // The new value is set before load() so that load captures it; stale replies for the old
        // pair are then discarded by the pair checks.
        this.symbol = normalized
        sessionStore.tradingSymbol = normalized
        load()
    }

    fun changeTimeframe(tf: String) {
        val normalized = tf.uppercase()
        if (normalized == this.timeframe) {
            return
        }
        this.timeframe = normalized
        sessionStore.tradingTimeframe = normalized
        load()
    }

    fun updateShowSma20(enabled: Boolean) {
        showSma20 = enabled
        sessionStore.tradingShowSma20 = enabled
    }

    fun updateShowEma12(enabled: Boolean) {
        showEma12 = enabled
        sessionStore.tradingShowEma12 = enabled
    }

    fun updateShowBb(enabled: Boolean) {
        showBb = enabled
        sessionStore.tradingShowBb = enabled
    }

    /**
     * Does nothing while live polling is off. Only the chart is patched; feed and hub status wait
     * for the next pulse or load.
     */
    fun refreshLiveTick() {
        if (!livePollEnabled) {
            return
        }
        viewModelScope.launch {
            try {
                val sym = symbol
                val tf = timeframe
                val livePatch = withContext(Dispatchers.IO) {
                    api.getTradingLiveTick(sym, tf)
                }
                // A tick for a pair the user has left is dropped.
                if (sym != symbol || tf != timeframe) return@launch
                // With no chart loaded yet the tick is discarded, though the success still counts
                // for connection health.
                chart = chart?.patchedWithLiveTick(livePatch) ?: chart
                lastLiveTickAt = System.currentTimeMillis()
                markConnectionSuccess()
            } catch (ex: Exception) {
                markConnectionFailure(ex)
            }
        }
    }

    fun refreshPulse() {
        if (!livePollEnabled) {
            return
        }
        viewModelScope.launch {
            try {
                val sym = symbol
                val tf = timeframe
                val result = withContext(Dispatchers.IO) { api.getTradingPulse(sym, tf) }
                // A pulse for a pair the user has left is dropped.
                if (sym != symbol || tf != timeframe) return@launch
                // Read before applySnapshot, which overwrites lastLiveSide with the new side.
                val previousSide = lastLiveSide
                applySnapshot(result)
                markConnectionSuccess()
                val currentSide = result.live?.side
                // Example: BUY to SELL notifies and NEUTRAL to SELL notifies; BUY to NEUTRAL does
                // not, and neither does the first pulse after lastLiveSide is null.
                if (alarmOnSignalChange &&
                    !currentSide.isNullOrBlank() &&
                    previousSide != null &&
                    currentSide != previousSide &&
                    currentSide != "NEUTRAL"
                ) {
                    TradingLocalNotifier.notifySignalChange(
                        context = appContext,
                        title = "Trading · $sym $tf",
                        body = "Nový signál: $currentSide · conf ${result.live?.confidence ?: "—"}",
                    )
                }
            } catch (ex: Exception) {
                markConnectionFailure(ex)
            }
        }
    }

    /**
     * Unlike load, a failure here does not touch the connection-health counter.
     */
    fun publish() {
        viewModelScope.launch {
            isPublishing = true
            errorMessage = null
            try {
                // The server's reply becomes the status message. symbol and timeframe are read
                // when the IO block runs, not when publish was called.
                statusMessage = withContext(Dispatchers.IO) {
                    api.publishTradingSignal(symbol, timeframe, notifyOnPublish)
                }
                // The reload shows the published state; it runs only when publishing succeeds.
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) {
                    onUnauthorized()
                }
                // Only a null message uses the fallback text; a blank message is shown as is.
                errorMessage = e.message ?: "Publikace selhala"
            } finally {
                isPublishing = false
            }
        }
    }

    fun updateNotifyOnPublish(enabled: Boolean) {
        notifyOnPublish = enabled
        sessionStore.tradingNotifyOnPublish = enabled
    }

    fun updateAlarmOnSignalChange(enabled: Boolean) {
        alarmOnSignalChange = enabled
        sessionStore.tradingAlarmOnSignalChange = enabled
    }

    fun updateLivePollEnabled(enabled: Boolean) {
        livePollEnabled = enabled
        sessionStore.tradingLivePollEnabled = enabled
    }

    fun toggleHistorySection() {
        historySectionExpanded = !historySectionExpanded
    }

    fun toggleInfraSection() {
        infraSectionExpanded = !infraSectionExpanded
    }

    fun toggleSettingsSection() {
        settingsSectionExpanded = !settingsSectionExpanded
    }

    fun toggleStrategiesSection() {
        strategiesSectionExpanded = !strategiesSectionExpanded
    }

    fun togglePredictionExpanded(id: String) {
        // Assigning a new set, rather than mutating one, is what makes the state change observable
        // to Compose.
        expandedPredictionIds = if (id in expandedPredictionIds) {
            expandedPredictionIds - id
        } else {
            expandedPredictionIds + id
        }
    }

    companion object {
        /**
         * Gives a ViewModelProvider a way to build this ViewModel with its dependencies.
         */
        fun factory(
            api: MobileApi,
            sessionStore: SessionStore,
            appContext: Context,
            onUnauthorized: () -> Unit,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            // The factory builds a TradingViewModel for any requested class, so it must only be
            // used where TradingViewModel is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TradingViewModel(api, sessionStore, appContext, onUnauthorized) as T
        }
    }
}
