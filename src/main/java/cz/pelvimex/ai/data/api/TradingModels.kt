/*
 * Turns JSON answers from the trading backend into chart, snapshot, prediction, strategy and
 * overlay models, and patches an already loaded chart with live ticks. Every parser tolerates
 * missing keys: alternative key names are tried in order, blank strings become null, and
 * non-positive prices are dropped. parseTradingSnapshot and parseTradingChart build their results
 * from the smaller parsers here, while parseTradingLive and parseTradingMlOutlook take each field
 * from the first of several nested objects that has it. Bar times from chart answers and from
 * ticks both pass through normalizeBarTime, so barTimesMatch decides whether a tick updates an
 * existing bar or appends a new one.
 */
package cz.pelvimex.ai.data.api

import org.json.JSONArray
import org.json.JSONObject

/**
 * Works on a copy of the bar list, so the receiver is not changed. A tick with a candle merges
 * into the matching bar or appends a new one. A tick without a candle can only move the last bar.
 * Either way, liveBid and liveAsk keep their previous values when the tick does not carry them.
 */
fun TradingChartState.patchedWithLiveTick(tick: JSONObject): TradingChartState {
    // A tick whose "ok" is false leaves the state untouched; a tick without "ok" counts as valid.
    if (!tick.optBoolean("ok", true)) return this
    // A missing, zero or negative bid becomes null, so it can neither pull high or low toward zero
    // nor overwrite liveBid.
    val bid = tick.optDouble("bid", 0.0).takeIf { it > 0 }
    val ask = tick.optDouble("ask", 0.0).takeIf { it > 0 }
    val candle = tick.optJSONObject("candle")
    val next = bars.toMutableList()
    if (candle != null) {
        val barTime = candle.optString("time", candle.optString("bar_time", ""))
        // The close falls back to the bid. For example, a candle without a close and a bid of
        // 2350.5 gives a close of 2350.5. With neither, the close is 0.0 and the check below
        // ignores the candle.
        val closePx = candle.optDouble("close", 0.0).takeIf { it > 0 } ?: bid ?: 0.0
        if (closePx > 0 && barTime.isNotBlank()) {
            val tickBar = TradingOhlcBar(
                time = barTime,
                open = candle.optDouble("open", closePx),
                high = candle.optDouble("high", closePx),
                low = candle.optDouble("low", closePx),
                close = closePx,
                forming = candle.optBoolean("forming", true),
            )
            // indexOfLast searches from the end, so if several bars match, the newest one is
            // updated. With no match it returns -1, and getOrNull(-1) gives null.
            val at = next.indexOfLast { barTimesMatch(it.time, tickBar.time) }
            val last = next.getOrNull(at)
            // Times are compared at minute precision, so a tick for a bar already on the chart,
            // even a late one for an earlier bar, updates it in place instead of appending a
            // duplicate.
            if (last != null) {
                // A positive open already stored on the bar wins over the tick's, so repeated
                // ticks for the same bar do not move its open.
                val open = if (last.open > 0) last.open else tickBar.open
                val close = tickBar.close
                // High takes the maximum of the stored high, the tick's high, the close, the bid
                // and the ask. For example, 2351, 2350, 2350.4, no bid and an ask of 2352 give
                // 2352. Low ignores zeros and never looks at the bid or ask.
                next[at] = tickBar.copy(
                    open = open,
                    high = maxOf(last.high, tickBar.high, close, bid ?: 0.0, ask ?: 0.0).takeIf { it > 0 } ?: tickBar.high,
                    low = listOf(last.low, tickBar.low, close).filter { it > 0 }.minOrNull() ?: tickBar.low,
                    close = close,
                    // Only the last bar is still forming; an earlier one is already closed.
                    forming = at == next.lastIndex,
                )
            } else {
                // A candle whose time matches no bar on the chart starts a new bar. Nothing is
                // ever inserted before the last bar.
                next.add(tickBar)
            }
        }
    } else if (bid != null && next.isNotEmpty()) {
        // Without a candle there is no bar time to match, so only the last bar can change and no
        // bar is ever added.
        val lastBar = next.last()
        val receivedAt = tick.optString("received_at", "")
        // The bid counts toward the last bar if that bar is still forming, or if the tick's
        // received_at falls in the same minute as the bar's time.
        val sameBucket = lastBar.forming || barTimesMatch(lastBar.time, receivedAt)
        // Otherwise the tick only refreshes liveBid and liveAsk below.
        if (sameBucket) {
            // The ask can raise the high but never the low. The bar is marked forming again even
            // if it matched by time while closed.
            next[next.lastIndex] = lastBar.copy(
                close = bid,
                high = maxOf(lastBar.high, bid, ask ?: bid),
                low = listOf(lastBar.low, bid).filter { it > 0 }.minOrNull() ?: bid,
                forming = true,
            )
        }
    }
    // Bubbles, shapes, sources and message carry over unchanged from the receiver.
    return copy(
        bars = next,
        liveBid = bid ?: liveBid,
        liveAsk = ask ?: liveAsk,
    )
}

/** Normalizuje čas baru (bez časové zóny, zkrácený na minuty) pro porovnání. */
internal fun normalizeBarTime(raw: String?): String {
    // Blank or null gives "", which barTimesMatch treats as matching nothing.
    if (raw.isNullOrBlank()) return ""
    // Dots become dashes, so "YYYY.MM.DD" and "YYYY-MM-DD" dates compare equal.
    var t = raw.trim().replace('.', '-')
    // An ISO "YYYY-MM-DDTHH:MM[:SS]" separator becomes a space, so ISO and space-separated times
    // compare equal.
    if (t.length > 10 && t[10] == 'T') {
        t = t.substring(0, 10) + " " + t.substring(11)
    }
    // The search starts at index 11, past the date part, so characters inside the date are never
    // taken for an offset.
    val plus = t.indexOf('+', startIndex = 11)
    if (plus > 10) {
        t = t.substring(0, plus).trimEnd()
    }
    val z = t.indexOf('Z', startIndex = 11)
    if (z > 10) {
        t = t.substring(0, z).trimEnd()
    }
    // Fractional seconds are removed before truncation; the 16-character cut below would drop them
    // anyway.
    if (t.length > 19 && t[19] == '.') {
        t = t.substring(0, 19)
    }
    // Only "YYYY-MM-DD HH:MM" is kept, so seconds are ignored. For example,
    // "YYYY-MM-DDT10:05:30.250Z" becomes "YYYY-MM-DD 10:05". Strings shorter than 16 characters
    // are returned as they are.
    if (t.length >= 16) {
        t = t.substring(0, 16)
    }
    return t
}

fun barTimesMatch(a: String?, b: String?): Boolean {
    val na = normalizeBarTime(a)
    val nb = normalizeBarTime(b)
    // Two blank or missing times never match, so bars without a time are never merged together.
    return na.isNotBlank() && na == nb
}

/**
 * Items come from the items and predictions arrays, both passed to mergeJsonObjects.
 */
internal fun parseTradingPredictions(json: JSONObject): List<TradingPrediction> {
    val rows = mergeJsonObjects(
        json.optJSONArray("items"),
        json.optJSONArray("predictions"),
    )
    return rows.mapIndexedNotNull { index, obj ->
        val id = obj.firstNonBlank("id", "prediction_id") ?: "tp-$index"
        // A row with none of title, side or symbol is dropped.
        val title = obj.firstNonBlank("title", "side", "symbol") ?: return@mapIndexedNotNull null
        TradingPrediction(
            id = id,
            title = title,
            body = obj.firstNonBlank("body", "message", "summary"),
            side = obj.optStringOrNull("side"),
            createdAt = obj.firstNonBlank("created_at", "timestamp"),
        )
    }
}

/**
 * Rows come from both ranking and strategies. A row with neither strategy_id nor id is dropped,
 * and the label falls back to the id.
 */
internal fun parseTradingStrategies(json: JSONObject): List<TradingStrategyRow> {
    val rows = mergeJsonObjects(
        json.optJSONArray("ranking"),
        json.optJSONArray("strategies"),
    )
    return rows.mapNotNull { obj ->
        val id = obj.firstNonBlank("strategy_id", "id") ?: return@mapNotNull null
        TradingStrategyRow(
            id = id,
            label = obj.firstNonBlank("strategy_label", "label", "name") ?: id,
            score = obj.opt("score")?.toString(),
            note = obj.firstNonBlank("note", "summary"),
        )
    }
}

internal fun parseTradingMlOutlookFromSnapshot(json: JSONObject): TradingMlOutlook? {
    // An empty object gives null rather than an outlook with every field empty.
    if (json.length() == 0) return null
    val mtfDir = json.optString("mtf_direction").takeIf { it.isNotBlank() }
    return TradingMlOutlook(
        direction = json.optString("direction").takeIf { it.isNotBlank() },
        confidence = json.opt("confidence")?.toString(),
        probUp = json.opt("prob_up")?.toString(),
        reason = json.optString("reason").takeIf { it.isNotBlank() },
        engineId = json.optString("engine_id").takeIf { it.isNotBlank() },
        mtfSummary = mtfDir?.let { "MTF: $it" },
        predictionPath = json.optString("prediction_path").takeIf { it.isNotBlank() },
    )
}

internal fun parseTradingMlOutlook(overlay: JSONObject): TradingMlOutlook? {
    // ml_live is preferred over ml_outlook. Neither present means null.
    val ml = overlay.optJSONObject("ml_live") ?: overlay.optJSONObject("ml_outlook") ?: return null
    // The fallback runs only when the object is empty, and then every field comes out null. The
    // result is therefore non-null whenever either key holds an object.
    return parseTradingMlOutlookFromSnapshot(ml)
        ?: TradingMlOutlook(
            direction = ml.optString("direction").takeIf { it.isNotBlank() },
            confidence = ml.opt("confidence")?.toString(),
            probUp = ml.opt("prob_up")?.toString(),
            reason = ml.optString("reason").takeIf { it.isNotBlank() },
            engineId = ml.optString("engine_id").takeIf { it.isNotBlank() },
            mtfSummary = null,
            predictionPath = null,
        )
}

internal fun parseTradingDisciplineGate(json: JSONObject): TradingDisciplineGate? {
    if (json.length() == 0) return null
    return TradingDisciplineGate(
        allowed = if (json.has("allowed")) json.optBoolean("allowed") else null,
        signal = json.optString("signal").takeIf { it.isNotBlank() },
        score = if (json.has("score")) json.optInt("score") else null,
        summary = json.optString("summary").takeIf { it.isNotBlank() },
        mtfDirection = json.optString("mtf_direction").takeIf { it.isNotBlank() },
    )
}

internal fun parseTradingRuntimeJsonHealth(json: JSONObject): TradingRuntimeJsonHealth? {
    // An empty object means no health report and gives null.
    if (json.length() == 0) return null
    return TradingRuntimeJsonHealth(
        corrupt = json.optBoolean("corrupt", false),
        repaired = json.optBoolean("repaired", false),
        lastError = json.optString("last_error").takeIf { it.isNotBlank() },
        lastEventAt = json.optString("last_event_at").takeIf { it.isNotBlank() },
    )
}

internal fun parseTradingLiveFromSnapshot(json: JSONObject): TradingLiveSignal? {
    // An empty object gives null. A missing or blank side becomes "NEUTRAL", and the entry price
    // falls back to "price".
    if (json.length() == 0) return null
    return TradingLiveSignal(
        side = json.optString("side", "NEUTRAL").ifBlank { "NEUTRAL" },
        confidence = json.opt("confidence")?.toString(),
        strategyLabel = json.firstNonBlank("strategy_label", "label"),
        entryPrice = json.opt("entry_price")?.toString() ?: json.opt("price")?.toString(),
        targetPrice = json.opt("target_price")?.toString(),
        stopPrice = json.firstNonBlank("stop_price", "invalidation_price"),
    )
}

/**
 * Always returns a signal. Each field is taken from the latest prediction bubble first, then from
 * ml_live (side and confidence only), then from recommended (label only), then from live_signal.
 * live_signal supplies prices under price, tp and sl.
 */
internal fun parseTradingLive(overlay: JSONObject, strategy: JSONObject): TradingLiveSignal {
    val bubbles = mergeJsonObjects(overlay.optJSONArray("prediction_bubbles"))
    // The last bubble in the array is taken as the latest one.
    val latestBubble = bubbles.lastOrNull() ?: JSONObject()
    val ml = overlay.optJSONObject("ml_live") ?: JSONObject()
    val recommended = strategy.optJSONObject("recommended") ?: JSONObject()
    val liveObj = strategy.optJSONObject("live_signal") ?: JSONObject()
    val side = latestBubble.optStringOrNull("side")
        ?: ml.optStringOrNull("direction")
        ?: liveObj.optStringOrNull("side")
        ?: "NEUTRAL"
    return TradingLiveSignal(
        side = side.uppercase(),
        confidence = latestBubble.opt("confidence")?.toString()
            ?: ml.opt("confidence")?.toString()
            ?: liveObj.opt("confidence")?.toString(),
        strategyLabel = latestBubble.firstNonBlank("strategy_label")
            ?: recommended.firstNonBlank("strategy_label")
            ?: liveObj.firstNonBlank("strategy_label"),
        entryPrice = latestBubble.opt("entry_price")?.toString()
            ?: liveObj.opt("price")?.toString(),
        targetPrice = latestBubble.opt("target_price")?.toString()
            ?: liveObj.opt("tp")?.toString(),
        stopPrice = latestBubble.firstNonBlank("invalidation_price", "stop_price")
            ?: liveObj.opt("sl")?.toString(),
    )
}

internal fun parseTradingSnapshot(json: JSONObject): TradingSnapshotResult {
    // Missing sections become empty objects, so every lookup below falls back to its default
    // instead of failing.
    val mt5 = json.optJSONObject("mt5") ?: JSONObject()
    val sources = json.optJSONObject("chart_sources") ?: JSONObject()
    val strategyMatrix = json.optJSONObject("strategy_matrix") ?: JSONObject()
    // Without an explicit recommendation, the first entry of the strategies array is used.
    val recommended = strategyMatrix.optJSONObject("recommended")
        ?: strategyMatrix.optJSONArray("strategies")?.optJSONObject(0)
        ?: JSONObject()
    val mt5Account = mt5.optJSONObject("account") ?: JSONObject()
    // MT5 counts as connected if any one of the three flags is true.
    val connected = mt5.optBoolean("connected", false) || mt5Account.optBoolean("connected", false) ||
        mt5Account.optBoolean("ok", false)
    val chartSource = sources.firstNonBlank("effective_chart_source", "chart_source")
    val executionSource = mt5.optString("execution_source")
        .ifBlank { "mt5" }
    val hub = TradingHubStatus(
        chartSource = chartSource,
        executionSource = executionSource,
        chartOk = sources.optBoolean("ok", true),
        mt5Connected = connected,
        mt5Message = mt5.firstNonBlank("message", "status") ?: mt5Account.firstNonBlank("message", "status", "detail"),
        strategyRecommended = recommended.firstNonBlank("strategy_label", "label", "name"),
        strategyMessage = strategyMatrix.firstNonBlank("message", "summary", "note"),
        livePollActive = sources.optBoolean("live_poll_active", true),
    )
    val bot = json.optJSONObject("bot") ?: JSONObject()
    val day = bot.optJSONObject("day") ?: JSONObject()
    val week = bot.optJSONObject("week") ?: JSONObject()
    val botStatus = TradingBotStatus(
        enabled = bot.optBoolean("enabled", false),
        sessionRunning = bot.optBoolean("session_running", false),
        mode = bot.optString("mode", "demo"),
        armedLive = bot.optBoolean("armed_live", false),
        liveApproval = bot.optString("live_approval", "none"),
        symbol = bot.optString("symbol", json.optString("symbol", "XAUUSD")),
        timeframe = bot.optString("timeframe", json.optString("timeframe", "M5")),
        openPositions = bot.optInt("open_positions", 0),
        realizedPnl = bot.optDouble("realized_pnl").takeIf { !it.isNaN() },
        currentBalance = bot.optDouble("current_balance").takeIf { !it.isNaN() && it != 0.0 },
        dayPnl = day.optDouble("pnl").takeIf { !it.isNaN() },
        weekPnl = week.optDouble("pnl").takeIf { !it.isNaN() },
        ticks = bot.optInt("ticks", 0),
        lastTickAt = bot.optStringOrNull("last_tick_at"),
    )
    // These parsers return null for empty objects, so a missing section yields null. The
    // discipline gate and JSON health are parsed only when their objects exist.
    val liveSignal = parseTradingLiveFromSnapshot(json.optJSONObject("live_signal") ?: JSONObject())
    val strategies = parseTradingStrategies(strategyMatrix)
    val mlOutlook = parseTradingMlOutlookFromSnapshot(json.optJSONObject("ml_outlook") ?: JSONObject())
    val disciplineGate = json.optJSONObject("discipline_gate")?.let { parseTradingDisciplineGate(it) }
    val runtimeJsonHealth = json.optJSONObject("runtime_json_health")?.let { parseTradingRuntimeJsonHealth(it) }
    return TradingSnapshotResult(hub, botStatus, liveSignal, strategies, mlOutlook, disciplineGate, runtimeJsonHealth)
}

/**
 * Markers from both arrays are appended in order, bubbles first.
 */
internal fun parseTradingBubbles(json: JSONObject): List<TradingPredictionBubble> {
    val out = mutableListOf<TradingPredictionBubble>()
    for (key in listOf("prediction_bubbles", "overlay_markers")) {
        val arr: JSONArray? = json.optJSONArray(key)
        if (arr == null) continue
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // The price is taken from entry_price, then price, then price_at_prediction. A marker
            // with no positive price is skipped.
            val price = obj.optDouble("entry_price", obj.optDouble("price", obj.optDouble("price_at_prediction", 0.0)))
            if (price <= 0) continue
            out.add(
                TradingPredictionBubble(
                    barTime = obj.optString("bar_time", obj.optString("time", "")),
                    side = obj.optString("side", obj.optString("signal_type", "NEUTRAL")),
                    entryPrice = price,
                    targetPrice = obj.optDouble("target_price", 0.0).takeIf { it > 0 },
                    stopPrice = obj.optDouble("stop_price", obj.optDouble("invalidation_price", 0.0)).takeIf { it > 0 },
                    confidence = obj.optDouble("confidence", 0.0).takeIf { it > 0 },
                    label = obj.optString("label").takeIf { it.isNotBlank() },
                )
            )
        }
    }
    return out
}

/**
 * Shapes from both arrays are read in order. A shape without a shape_type is skipped, and so is
 * any point without a positive price.
 */
internal fun parseTradingOverlayShapes(json: JSONObject): List<TradingOverlayShape> {
    val out = mutableListOf<TradingOverlayShape>()
    for (key in listOf("overlay_shapes", "chart_zones")) {
        val arr: JSONArray? = json.optJSONArray(key)
        if (arr == null) continue
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            val shapeType = obj.optString("shape_type", "")
            if (shapeType.isBlank()) continue
            val pointsArr: JSONArray? = obj.optJSONArray("points")
            val points = mutableListOf<TradingOverlayPoint>()
            if (pointsArr != null) {
                for (j in 0 until pointsArr.length()) {
                    val pt: JSONObject = pointsArr.optJSONObject(j) ?: continue
                    val price = pt.optDouble("price", 0.0)
                    if (price <= 0) continue
                    points.add(
                        TradingOverlayPoint(
                            barTime = pt.optString("bar_time", ""),
                            price = price,
                        )
                    )
                }
            }
            out.add(
                TradingOverlayShape(
                    shapeId = obj.optString("shape_id", "$shapeType-$i"),
                    shapeType = shapeType,
                    label = obj.optString("label").takeIf { it.isNotBlank() },
                    bias = obj.optString("bias").takeIf { it.isNotBlank() },
                    zoneKind = obj.optString("zone_kind").takeIf { it.isNotBlank() },
                    barTimeStart = obj.optString("bar_time_start").takeIf { it.isNotBlank() },
                    barTimeEnd = obj.optString("bar_time_end").takeIf { it.isNotBlank() },
                    priceTop = obj.optDouble("price_top", 0.0).takeIf { it > 0 },
                    priceBottom = obj.optDouble("price_bottom", 0.0).takeIf { it > 0 },
                    price = obj.optDouble("price", 0.0).takeIf { it > 0 },
                    points = points.toList(),
                )
            )
        }
    }
    // Deduplication keys on type and id, and set.add returns false for a repeat, so the first
    // occurrence wins.
    val seen = mutableSetOf<String>()
    val deduped = out.filter { shape ->
        val key = "${shape.shapeType}|${shape.shapeId}"
        seen.add(key)
    }
    // Only the last 20 shapes after deduplication are returned.
    return deduped.takeLast(20)
}

/**
 * Bars (`bars` or `candles`: time, open, high, low, close, forming) with the overlays the same
 * answer carries. Bars without a time or a positive close are skipped; a missing high/low falls
 * back to the close.
 */
internal fun parseTradingChart(json: JSONObject): TradingChartState {
    val bars = mergeJsonObjects(json.optJSONArray("bars"), json.optJSONArray("candles")).mapNotNull { obj ->
        val time = obj.firstNonBlank("time", "bar_time") ?: return@mapNotNull null
        val close = obj.optDouble("close", 0.0).takeIf { it > 0 } ?: return@mapNotNull null
        TradingOhlcBar(
            time = time,
            open = obj.optDouble("open", close),
            high = obj.optDouble("high", close),
            low = obj.optDouble("low", close),
            close = close,
            forming = obj.optBoolean("forming", false),
        )
    }
    // Bubbles and shapes are read from the same answer as the bars. A non-positive bid or ask
    // becomes null.
    return TradingChartState(
        bars = bars,
        bubbles = parseTradingBubbles(json),
        shapes = parseTradingOverlayShapes(json),
        chartSource = json.optStringOrNull("chart_source"),
        executionSource = json.optStringOrNull("execution_source"),
        liveBid = json.optDouble("bid", 0.0).takeIf { it > 0 },
        liveAsk = json.optDouble("ask", 0.0).takeIf { it > 0 },
        message = json.firstNonBlank("message", "detail"),
    )
}
