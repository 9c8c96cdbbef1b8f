/*
 * Renders the trading screen from a TradingViewModel that is built by a factory from the API,
 * session store, application context and unauthorized callback. On entry it starts one load, and
 * while live polling is on it runs a loop that refreshes ticks every interval, the pulse about
 * every 5 s and the overlay about every 30 s. The content sits in pull-to-refresh, either bare or
 * inside a Scaffold with a top bar. TradingScreenBody reads the view model's state to draw the
 * header, any error or status message, a tab row and a lazy list whose items depend on the
 * selected tab.
 */
package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroSuccess
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TradingScreen(
    api: MobileApi,
    sessionStore: SessionStore,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit = {},
    /** Bez vlastního Scaffoldu a horní lišty, obsah jen v pull-to-refresh. */
    pullToRefresh: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // The factory is used only when this owner has no TradingViewModel yet, so later
    // recompositions reuse the same instance and the callback captured at creation.
    val vm: TradingViewModel = viewModel(
        factory = TradingViewModel.factory(api, sessionStore, ctx.applicationContext, onUnauthorized)
    )

    // Keyed on Unit, so this runs once when the screen enters composition; later loads come only
    // from pull-to-refresh.
    LaunchedEffect(Unit) {
        vm.load()
    }

    // A change to any key cancels the running loop and starts a new one, and the loop otherwise
    // ends only by cancellation when the screen leaves composition.
    LaunchedEffect(vm.livePollEnabled, vm.symbol, vm.timeframe, vm.livePollIntervalMs) {
        if (!vm.livePollEnabled) return@LaunchedEffect
        // Zero timestamps make the first pass refresh the overlay and the pulse as well, because
        // now minus zero exceeds both thresholds.
        var lastOverlayMs = 0L
        var lastPulseMs = 0L
        while (true) {
            // The delay comes before the tick, so after a restart the first refresh waits one full
            // interval; the delay is also where cancellation lands.
            delay(vm.livePollIntervalMs)
            vm.refreshLiveTick()
            val now = System.currentTimeMillis()
            // Both throttles are checked only after each delay, so real spacing rounds up to whole
            // intervals: with 2000 ms polling, checks fall near 2, 4, 6 and 8 s, so the pulse
            // fires at 2 s and again at 8 s, about every 6 s.
            if (now - lastOverlayMs >= 30_000L) {
                vm.refreshOverlay()
                lastOverlayMs = now
            }
            if (now - lastPulseMs >= 5_000L) {
                vm.refreshPulse()
                lastPulseMs = now
            }
        }
    }

    // The spinner replaces the content only on a first load with no hubStatus yet; once hubStatus
    // exists, reloads keep the content and show the pull-to-refresh indicator instead.
    val body: @Composable (PaddingValues) -> Unit = { pv ->
        if (vm.isLoading && vm.hubStatus == null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pv),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = hiroAccent)
            }
        } else {
            TradingScreenBody(vm = vm, padding = pv)
        }
    }

    // Both branches share the same refresh state and action; the flag only chooses whether a
    // Scaffold with top bar supplies the padding or the body gets zero padding.
    if (pullToRefresh) {
        // isRefreshing is the complement of the spinner condition, so the two loading indicators
        // never show together.
        PullToRefreshBox(
            isRefreshing = vm.isLoading && vm.hubStatus != null,
            onRefresh = { vm.load() },
            modifier = modifier.fillMaxSize(),
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                body(PaddingValues(0.dp))
            }
        }
    } else {
        PullToRefreshBox(
            isRefreshing = vm.isLoading && vm.hubStatus != null,
            onRefresh = { vm.load() },
            modifier = modifier.fillMaxSize(),
        ) {
            Scaffold(
                topBar = {
                    TradingTopBar(onBack = onBack, vm = vm)
                },
                containerColor = hiroBackground,
            ) { innerPadding ->
                body(innerPadding)
            }
        }
    }
}

@Composable
private fun TradingScreenBody(
    vm: TradingViewModel,
    padding: PaddingValues,
) {
    val feed = vm.feed
    // With no feed, predictions are empty, which removes the prediction and history items below.
    val preds = feed?.predictions ?: emptyList()
    val liveSignal = feed?.live
    // A NEUTRAL side in any letter case hides the signal, so the signal card receives null both
    // for a neutral signal and for a missing one.
    val displaySignal = liveSignal?.takeIf { st ->
        !st.side.equals("NEUTRAL", ignoreCase = true)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        verticalArrangement = Arrangement.Top,
    ) {
        TradingHeaderGradient {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) gives the hero all width left after the badge takes its natural size.
                TradingPriceHero(
                    chart = vm.chart,
                    symbol = vm.symbol,
                    timeframe = vm.timeframe,
                    lastLiveTickAt = vm.lastLiveTickAt,
                    liveIndicatorActive = vm.livePollEnabled,
                    modifier = Modifier.weight(1f),
                )
                TradingLiveBadge(
                    active = vm.livePollEnabled,
                    lastTickAt = vm.lastLiveTickAt,
                    connectionHealthy = vm.connectionHealthy,
                )
            }
            Spacer(Modifier.height(12.dp))
            TradingInstrumentBar(
                symbols = vm.symbols,
                timeframes = vm.timeframes,
                selectedSymbol = vm.symbol,
                selectedTimeframe = vm.timeframe,
                onSelectSymbol = vm::changeSymbol,
                onSelectTimeframe = vm::changeTimeframe,
            )
            Spacer(Modifier.height(10.dp))
            TradingQuickStatsRow(
                hubStatus = vm.hubStatus,
                botStatus = vm.botStatus,
                disciplineGate = vm.disciplineGate,
                mlOutlook = feed?.mlOutlook,
            )
        }

        // Error and status messages are independent, so both can show at once.
        vm.errorMessage?.let {
            Text(
                text = it,
                color = hiroError,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            )
        }
        vm.statusMessage?.let {
            Text(
                text = it,
                color = hiroSuccess,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }

        TradingTabRow(
            selectedTab = vm.selectedTab,
            onSelectTab = vm::selectTab,
        )

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val json = vm.runtimeJsonHealth
            // The JSON health card heads the list on every tab, but only when the data is flagged
            // corrupt or carries a non-blank last error.
            if (json != null && (json.corrupt || !json.lastError.isNullOrBlank())) {
                item(key = "json_health") {
                    TradingRuntimeJsonHealthCard(json)
                }
            }
            when (vm.selectedTab) {
                TradingTab.CHART -> {
                    item(key = "chart") {
                        TradingChartCard(viewModel = vm)
                    }
                    // The ML card needs both a feed and an mlOutlook in it.
                    if (feed != null) {
                        feed.mlOutlook?.let { ml ->
                            item(key = "ml") {
                                TradingMlCard(ml = ml)
                            }
                        }
                    }
                }
                TradingTab.SIGNAL -> {
                    item(key = "signal") {
                        TradingSignalCard(liveSignal = displaySignal)
                    }
                    item(key = "publish") {
                        TradingPublishCard(viewModel = vm)
                    }
                    if (preds.isNotEmpty()) {
                        item(key = "pred_h") {
                            TradingPredictionsHeader()
                        }
                        // Only the first 8 predictions show here; LazyColumn rejects duplicate
                        // keys, so prediction ids must be unique within the list.
                        val shown = preds.take(8)
                        items(shown.size, key = { i -> shown[i].id }) { i ->
                            TradingPredictionItem(rows = shown, viewModel = vm, rowIndex = i)
                        }
                    }
                }
                TradingTab.BOT -> {
                    item(key = "bot") {
                        TradingBotCard(viewModel = vm)
                    }
                    // At most 6 strategies show, each keyed by its id with a prefix that keeps it
                    // apart from the fixed bot key.
                    feed?.strategies?.take(6)?.forEach { strategy ->
                        item(key = "strat_${strategy.id}") {
                            TradingStrategyCard(strategy = strategy)
                        }
                    }
                }
                TradingTab.MORE -> {
                    item(key = "settings") {
                        TradingSettingsCard(vm = vm)
                    }
                    if (preds.isNotEmpty()) {
                        item(key = "hist_h") {
                            TradingHistoryHeader(count = preds.size)
                        }
                        // The history list shows every prediction with no cap, keyed by a prefixed
                        // id.
                        items(preds.size, key = { i -> "hist_${preds[i].id}" }) { i ->
                            TradingHistoryItem(pred = preds[i], vm = vm)
                        }
                    } else if (!vm.isLoading) {
                        item(key = "hist_empty") {
                            TradingHistoryEmpty()
                        }
                    }
                }
            }
        }
    }
}
