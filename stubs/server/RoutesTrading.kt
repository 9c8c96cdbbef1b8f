/*
 * Registers the trading GET routes and the publish POST on the stub server. Each route is keyed by
 * the upper-cased symbol and timeframe joined with a colon, taken from the query, or from the JSON
 * body for publish. Seed bars are read once, when the routes are registered. After that, only two
 * pieces of state change: the per-key Live record, which only live-tick advances, and the
 * published list, which only publish grows. Every other route reads bars through barsOf, so once
 * live-tick has formed a candle, that candle also feeds the chart, the signal, the ML outlook and
 * the snapshot. With fewer than two bars the signal is an empty object, which mlOf passes on as an
 * empty outlook and publish answers with a 409.
 */
package stub.server

import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.json.JSONObject

/**
 * Trading: seed bars per "SYMBOL:TF" from data/trading.json. Each live-tick poll moves that
 * series' price one step along a sine around the last seed close and forms the next candle from
 * the ticks; the signal is the price against the SMA20 of the closes, so it turns as the ticks
 * cross it. Published signals are kept and listed with the seed predictions.
 */
internal fun StubServer.tradingRoutes() {
    val seed = seed("trading")
    val barsByKey = seed.optJSONObject("bars")?.let { b -> b.keys().asSequence().associateWith { b.getJSONArray(it).objects() } }.orEmpty()
    val amplitudePct = seed.optDouble("tick_amplitude_pct", 0.3)
    val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

    /** Live state of one series: tick count and the forming candle (null before the first tick). */
    class Live(var ticks: Int = 0, var candle: JSONObject? = null)
    val live = ConcurrentHashMap<String, Live>()
    val published = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())

    fun key(req: StubServer.Req) = "${req.q("symbol").orEmpty().uppercase()}:${req.q("timeframe").orEmpty().uppercase()}"
    fun symbolOf(key: String) = key.substringBefore(':')
    fun timeframeOf(key: String) = key.substringAfter(':')
    fun minutesOf(tf: String) = when (tf) { "M1" -> 1L; "M5" -> 5L; "M15" -> 15L; "H1" -> 60L; else -> 5L }
    fun round(v: Double) = if (v < 10.0) Math.round(v * 100000) / 100000.0 else Math.round(v * 100) / 100.0

    /** Seed bars plus the forming candle. */
    fun barsOf(key: String): List<JSONObject> = barsByKey[key].orEmpty() + listOfNotNull(live[key]?.candle)

    fun priceOf(key: String): Double? = barsOf(key).lastOrNull()?.optDouble("close")

    /** Price against the SMA20 of the closes (the forming candle counts): above BUY, below SELL. */
    fun signalOf(key: String): JSONObject {
        val bars = barsOf(key)
        if (bars.size < 2) return JSONObject()
        val closes = bars.map { it.optDouble("close") }
        val price = closes.last()
        val sma = closes.takeLast(20).average()
        // Average bar range sets the distance of target and stop.
        val range = bars.takeLast(20).map { it.optDouble("high") - it.optDouble("low") }.average()
        val side = when {
            price > sma -> "BUY"
            price < sma -> "SELL"
            else -> "NEUTRAL"
        }
        val dir = if (side == "SELL") -1 else 1
        return JSONObject()
            .put("side", side)
            .put("confidence", round(minOf(0.95, 0.5 + abs(price - sma) / sma * 100.0)))
            .put("strategy_label", "SMA20 cross")
            .put("entry_price", round(price))
            .put("target_price", round(price + dir * 2 * range))
            .put("stop_price", round(price - dir * range).toString())
            .put("sma20", round(sma))
    }

    fun predictionsOf(key: String): List<JSONObject> {
        val own = published.filter { it.optString("key") == key }.reversed()
        val seeded = seed.optJSONArray("predictions")?.objects().orEmpty()
            .filter { "${it.optString("symbol")}:${it.optString("timeframe")}" == key }
        return own + seeded
    }

    fun shapesOf(key: String) = jsonArrayOf(seed.optJSONArray("shapes")?.objects().orEmpty().filter { it.optString("symbol") == symbolOf(key) })

    fun mlOf(key: String): JSONObject {
        val s = signalOf(key)
        if (s.length() == 0) return JSONObject()
        val up = s.getString("side") == "BUY"
        return JSONObject()
            .put("direction", if (up) "UP" else "DOWN")
            .put("confidence", s.getDouble("confidence"))
            .put("prob_up", if (up) s.getDouble("confidence") else round(1 - s.getDouble("confidence")))
            .put("reason", "Cena ${s.get("entry_price")} ${if (up) "nad" else "pod"} SMA20 ${s.get("sma20")}")
            .put("engine_id", "stand-in")
            .put("mtf_direction", if (up) "UP" else "DOWN")
    }

    fun snapshot(key: String, includeMl: Boolean): JSONObject {
        val strategies = seed.optJSONArray("strategies")?.objects().orEmpty()
        return JSONObject()
            .put("symbol", symbolOf(key))
            .put("timeframe", timeframeOf(key))
            .put("mt5", seed.optJSONObject("mt5") ?: JSONObject())
            .put(
                "chart_sources",
                JSONObject().put("effective_chart_source", "stand-in").put("ok", barsByKey.containsKey(key)).put("live_poll_active", true),
            )
            .put(
                "strategy_matrix",
                JSONObject().put("strategies", jsonArrayOf(strategies)).put("message", seed.optString("strategy_message")),
            )
            .put("bot", JSONObject((seed.optJSONObject("bot") ?: JSONObject()).toString()).put("symbol", symbolOf(key)).put("timeframe", timeframeOf(key)))
            .put("live_signal", signalOf(key))
            .put("discipline_gate", seed.optJSONObject("discipline_gate") ?: JSONObject())
            .apply { if (includeMl) put("ml_outlook", mlOf(key)) }
    }

    fun bubblesOf(key: String) = jsonArrayOf(predictionsOf(key).filter { it.has("bar_time") })

    get("/mobile/trading/snapshot") { snapshot(key(this), q("include_ml") != "false") }

    // The pulse is the same snapshot; the app compares its side with the previous one.
    get("/mobile/trading/pulse") { snapshot(key(this), includeMl = false) }

    get("/mobile/trading/chart") {
        val k = key(this)
        val limit = q("limit")?.toIntOrNull() ?: 80
        val bars = barsOf(k).takeLast(limit)
        JSONObject()
            .put("bars", jsonArrayOf(bars))
            .put("prediction_bubbles", bubblesOf(k))
            .put("overlay_shapes", shapesOf(k))
            .put("chart_source", "stand-in")
            .apply { if (bars.isEmpty()) put("message", "Pro ${symbolOf(k)} ${timeframeOf(k)} nemá server data.") }
    }

    get("/mobile/trading/predictions") {
        val k = key(this)
        JSONObject().put("items", jsonArrayOf(predictionsOf(k).take(q("limit")?.toIntOrNull() ?: 25)))
    }

    get("/mobile/trading/overlay") {
        val k = key(this)
        JSONObject()
            .put("prediction_bubbles", bubblesOf(k))
            .put("overlay_shapes", shapesOf(k))
            .put("ml_live", mlOf(k))
    }

    get("/mobile/trading/live-tick") {
        val k = key(this)
        val seedBars = barsByKey[k] ?: return@get JSONObject().put("ok", false).put("detail", "Pro $k nejsou data")
        val base = seedBars.last().optDouble("close")
        val state = live.getOrPut(k) { Live() }
        val candle = synchronized(state) {
            state.ticks += 1
            val price = round(base * (1 + amplitudePct / 100.0 * sin(state.ticks * PI / 4)))
            val c = state.candle ?: JSONObject()
                .put("time", LocalDateTime.parse(seedBars.last().getString("time"), fmt).plusMinutes(minutesOf(timeframeOf(k))).format(fmt))
                .put("open", base).put("high", base).put("low", base)
            c.put("close", price).put("high", maxOf(c.optDouble("high"), price)).put("low", minOf(c.optDouble("low"), price)).put("forming", true)
            state.candle = c
            JSONObject(c.toString())
        }
        val bid = candle.getDouble("close")
        JSONObject()
            .put("ok", true)
            .put("bid", bid)
            .put("ask", round(bid * 1.0001))
            .put("candle", candle)
            .put("received_at", Instant.now().toString())
    }

    post("/mobile/trading/publish") {
        val body = json()
        val k = "${body.optString("symbol").uppercase()}:${body.optString("timeframe").uppercase()}"
        val s = signalOf(k)
        if (s.length() == 0) throw StubServer.HttpError(409, "Pro $k není signál k publikaci")
        val side = s.getString("side")
        published += JSONObject()
            .put("key", k)
            .put("id", "pub-${published.size + 1}")
            .put("title", "$side ${symbolOf(k)} (publikováno)")
            .put("side", side)
            .put("body", "Vstup ${s.get("entry_price")}, cíl ${s.get("target_price")}, stop ${s.get("stop_price")}")
            .put("created_at", LocalDateTime.now().format(fmt))
        JSONObject()
            .put("ok", true)
            .put("message", "Signál $side ${symbolOf(k)} ${timeframeOf(k)} publikován" + if (body.optBoolean("notify")) " s notifikací" else "")
    }
}
