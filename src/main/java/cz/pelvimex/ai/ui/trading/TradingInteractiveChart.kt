/*
 * Draws a candlestick price chart on a Compose Canvas from a TradingChartState, and shows a
 * message box instead when there are fewer than two bars. Pinch and drag gestures update two
 * remembered floats, a zoom scale and an offset counted in bars back from the newest one. Each
 * recomposition turns these into a window of visible bars. All drawing maps prices and slot
 * indices through local helpers scaled to that window's high-low range. Layers are painted in a
 * fixed order, so later ones overlay earlier ones: grid with price labels, candles, optional
 * indicator lines, analysis shapes, live bid line, prediction bubbles and a count label.
 */
package cz.pelvimex.ai.ui.trading

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.pelvimex.ai.data.api.TradingChartState
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Candlestick chart with pinch-zoom, pan, indicator overlays, analysis shapes and prediction bubbles.
 */
@Composable
fun TradingInteractiveChart(
    state: TradingChartState?,
    symbol: String = "XAUUSD",
    timeframe: String = "M5",
    refreshKey: Long = 0L,
    animate: Boolean = true,
    showSma20: Boolean = true,
    showEma12: Boolean = false,
    showBollinger: Boolean = false,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val bars = state?.bars.orEmpty()
    val bubbles = state?.bubbles.orEmpty()
    val shapes = state?.shapes.orEmpty()
    // Zoom factor: 1 fits every bar, and larger values show fewer bars; the gesture handler keeps
    // it within 0.6 to 6.
    var viewScale by remember { mutableFloatStateOf(1f) }
    // How many bars the window is shifted back from the newest bar; 0 keeps the latest bar at the
    // right edge.
    var viewOffset by remember { mutableFloatStateOf(0f) }
    val textMeasurer = rememberTextMeasurer()

    Column(modifier = modifier.fillMaxWidth()) {
        if (!compact) {
            Text(
                text = "$symbol · $timeframe",
                style = MaterialTheme.typography.labelMedium,
                color = hiroOnSurfaceMuted,
                modifier = Modifier.padding(bottom = 4.dp),
            )
        }
        // With zero or one bar, only the state's message (or the default loading text) is shown,
        // and return@Column skips the chart.
        if (bars.size < 2) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 280.dp else 260.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(TradingColors.chartBackground),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = state?.message ?: "Načítám cenovou sérii…",
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            return@Column
        }

        // Example: 200 bars at scale 4 gives 50 visible; scale 0.6 gives 333, clamped to 200;
        // scale 6 gives 33. The floor is 24, or the bar count if fewer, so with 30 bars at scale 6
        // the result 5 becomes 24.
        val visibleCount = (bars.size / viewScale).roundToInt().coerceIn(minOf(24, bars.size), bars.size)
        // Counts back from the end: 200 bars, 50 visible and offset 10 give start 140, showing
        // bars 140 to 189. The clamp keeps the window inside the list, so any offset above 150
        // pins the start at 0.
        val startIdx = (bars.size - visibleCount - viewOffset.roundToInt()).coerceIn(
            0,
            (bars.size - visibleCount).coerceAtLeast(0),
        )
        val visibleBars = bars.subList(startIdx, minOf(bars.size, startIdx + visibleCount))
        // Indicators are recomputed only when the bar list or a toggle changes, and computation is
        // skipped entirely (null) when all three overlays are off.
        val series = remember(bars, showSma20, showEma12, showBollinger) {
            if (!showSma20 && !showEma12 && !showBollinger) null else TradingIndicatorMath.compute(bars)
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (compact) 300.dp else 260.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(TradingColors.chartBackground),
            contentAlignment = Alignment.TopStart,
        ) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (compact) 300.dp else 260.dp)
                    .pointerInput(bars.size) {
                        detectTransformGestures { _, pan, zoom, _ ->
                            viewScale = (viewScale * zoom).coerceIn(0.6f, 6f)
                            // pan.x / 12 converts pixels to bars: a 120 px drag to the right
                            // lowers the offset by 10, moving the window toward the newest bars.
                            // The bars.size - 20 cap is looser than the start clamp above, which
                            // has the final say.
                            viewOffset = (viewOffset - pan.x / 12f).coerceIn(0f, (bars.size - 20).coerceAtLeast(0).toFloat())
                        }
                    },
            ) {
                if (visibleBars.isEmpty()) return@Canvas
                val padLeft = 4f
                // The right margin reserves room for the price labels, which are drawn at padLeft
                // + width + 4.
                val padRight = 52f
                val width = size.width - padLeft - padRight
                val high = visibleBars.maxOf { it.high }
                val low = visibleBars.minOf { it.low }
                // The floor keeps a flat window, where high equals low, from dividing by zero in
                // yFor.
                val range = maxOf(0.0001, high - low)
                val slotW = width / visibleBars.size.coerceAtLeast(1)
                // Candle bodies take 58% of a slot, but never less than 2 px.
                val bodyW = (slotW * 0.58f).coerceAtLeast(2f)

                // There is no vertical padding: low maps to the bottom edge and high to the top.
                // Example: low 100, range 10 and height 200 put price 105 at y 100.
                fun yFor(price: Double): Float =
                    size.height * (1f - ((price - low) / range).toFloat())

                // Centre of slot index: with padLeft 4 and slotW 10, index 3 lands at x 39.
                fun xFor(index: Int): Float =
                    padLeft + index * slotW + slotW / 2f

                // Index of the visible bar with the given time, or -1 for a missing or blank time
                fun barIndex(time: String?): Int {
                    if (time.isNullOrBlank()) return -1
                    return visibleBars.indexOfFirst { it.time == time }
                }

                // Connects consecutive valid values; NaN and non-positive values are skipped
                fun drawSeries(values: DoubleArray, color: Color, strokeWidth: Float = 1.8f) {
                    var prev: Offset? = null
                    visibleBars.forEachIndexed { i, _ ->
                        val idx = startIdx + i
                        // Values are read at the absolute bar index, so each array must line up
                        // with the full bars list; a shorter array simply ends the line early.
                        if (idx < 0 || idx >= values.size) return@forEachIndexed
                        val v = values[idx]
                        // prev is not reset on a skipped value, so the next valid point joins the
                        // last valid one across the gap.
                        if (v.isNaN() || v <= 0.0) return@forEachIndexed
                        val point = Offset(xFor(i), yFor(v))
                        prev?.let { drawLine(color, it, point, strokeWidth = strokeWidth) }
                        prev = point
                    }
                }

                // Horizontal grid
                for (g in 0..5) {
                    // Six levels are evenly spaced from low (g = 0) to high (g = 5), and only the
                    // two outer lines use the stronger colour.
                    val p = low + range * g / 5.0
                    val y = yFor(p)
                    drawLine(
                        color = if (g == 0 || g == 5) TradingColors.chartGridStrong else TradingColors.chartGrid,
                        start = Offset(padLeft, y),
                        end = Offset(padLeft + width, y),
                        strokeWidth = 1f,
                    )
                    val label = "%.1f".format(p)
                    val measured = textMeasurer.measure(
                        text = label,
                        style = TextStyle(color = hiroOnSurfaceMuted, fontSize = 9.sp),
                    )
                    drawText(
                        textLayoutResult = measured,
                        topLeft = Offset(padLeft + width + 4f, y - measured.size.height / 2f),
                    )
                }

                visibleBars.forEachIndexed { i, bar ->
                    val x = xFor(i)
                    val yOpen = yFor(bar.open)
                    val yClose = yFor(bar.close)
                    val yHigh = yFor(bar.high)
                    val yLow = yFor(bar.low)
                    // A bar with close equal to open counts as bullish.
                    val bullish = bar.close >= bar.open
                    val base = if (bullish) TradingColors.bull else TradingColors.bear
                    // A still-forming bar keeps its colour but is drawn at 75% alpha.
                    val color = if (bar.forming) base.copy(alpha = 0.75f) else base
                    drawLine(color, Offset(x, yHigh), Offset(x, yLow), strokeWidth = 1.6f)
                    val top = minOf(yOpen, yClose)
                    // The body height has a 2 px floor, so a bar with open equal to close still
                    // shows a visible body.
                    val bodyH = abs(yClose - yOpen).coerceAtLeast(2f)
                    drawRect(color, topLeft = Offset(x - bodyW / 2f, top), size = Size(bodyW, bodyH))
                }

                // Indicator overlays
                if (series != null) {
                    if (showSma20) {
                        drawSeries(series.sma20, Color(0xFFFFC107))
                    }
                    if (showEma12) {
                        drawSeries(series.ema12, Color(0xFF7E57C2))
                    }
                    if (showBollinger) {
                        drawSeries(series.bbUpper, Color(0x6688C9FF), 1.2f)
                        drawSeries(series.bbMid, Color(0x8888C9FF), 1f)
                        drawSeries(series.bbLower, Color(0x6688C9FF), 1.2f)
                    }
                }

                // Technical analysis drawings
                for (shape in shapes) {
                    // Bias matching ignores case; any other value or null falls back to
                    // translucent grey.
                    val bias = shape.bias?.lowercase()
                    val drawColor = when (bias) {
                        "bullish" -> TradingColors.buyZone
                        "bearish" -> TradingColors.sellZone
                        else -> Color(0x28B0BEC5)
                    }
                    when (shape.shapeType) {
                        "zone" -> {
                            // A zone missing either price bound is skipped via continue, and the
                            // next shape is processed.
                            val top = shape.priceTop ?: continue
                            val bottom = shape.priceBottom ?: continue
                            val yTop = yFor(top)
                            val yBot = yFor(bottom)
                            // A start time that is missing or not visible snaps to the first slot,
                            // and an unknown end snaps to the last. A zone with both times off
                            // screen therefore spans the full width.
                            val idxStart = barIndex(shape.barTimeStart).coerceAtLeast(0)
                            val idxEnd = barIndex(shape.barTimeEnd).let { if (it < 0) visibleBars.lastIndex else it }
                            val x0 = padLeft + idxStart * slotW
                            // The right edge of the end bar's slot, so a zone from slot 2 to slot
                            // 2 is one slot wide, with a 6 px minimum.
                            val x1 = padLeft + (idxEnd + 1) * slotW
                            drawRect(
                                color = drawColor,
                                topLeft = Offset(x0, minOf(yTop, yBot)),
                                size = Size((x1 - x0).coerceAtLeast(6f), abs(yBot - yTop).coerceAtLeast(2f)),
                            )
                        }
                        "hline" -> {
                            // A horizontal line ignores bar times and always spans the full plot
                            // width.
                            val y = yFor(shape.price ?: continue)
                            drawLine(color = drawColor, start = Offset(padLeft, y), end = Offset(padLeft + width, y), strokeWidth = 1f)
                        }
                        "trendline" -> {
                            val pts = shape.points
                            if (pts.size < 2) continue
                            // Each segment is drawn only if both of its endpoints fall on visible
                            // bars; segments with an off-screen point are dropped and are not
                            // clipped.
                            for (i in 1 until pts.size) {
                                val a = pts[i - 1]
                                val b = pts[i]
                                val idxA = barIndex(a.barTime)
                                val idxB = barIndex(b.barTime)
                                if (idxA < 0 || idxB < 0) continue
                                drawLine(
                                    color = TrendlineColor,
                                    start = Offset(xFor(idxA), yFor(a.price)),
                                    end = Offset(xFor(idxB), yFor(b.price)),
                                    strokeWidth = 2f,
                                )
                            }
                        }
                    }
                }

                // Live bid dashed line
                state?.liveBid?.takeIf { it > 0.0 }?.let { bid ->
                    val y = yFor(bid)
                    // The bid's y is not clamped to the window's range, unlike the bar-based
                    // drawings.
                    drawLine(
                        color = TradingColors.liveLine,
                        start = Offset(padLeft, y),
                        end = Offset(padLeft + width, y),
                        strokeWidth = 1.5f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(12f, 8f)),
                    )
                }

                // Prediction bubbles at entry bar / price
                bubbles.forEach { bubble ->
                    val idx = visibleBars.indexOfFirst { it.time == bubble.barTime }
                    // A bubble is drawn only if its barTime exactly matches a visible bar's time.
                    if (idx < 0) return@forEach
                    val x = xFor(idx)
                    val y = yFor(bubble.entryPrice)
                    // Buy means the side contains BUY in any case, or is exactly "UP"; every other
                    // side is drawn as sell.
                    val isBuy = bubble.side.contains("BUY", ignoreCase = true) || bubble.side == "UP"
                    val bubbleColor = if (isBuy) BuyBubble else SellBubble
                    drawCircle(color = bubbleColor, radius = 11f, center = Offset(x, y), style = Stroke(width = 2.2f))
                    // The optional target is marked by a 20 px horizontal tick centred on the
                    // bubble's x.
                    bubble.targetPrice?.let { target ->
                        val yT = yFor(target)
                        drawLine(
                            color = (if (isBuy) TradingColors.bull else TradingColors.bear).copy(alpha = 0.5f),
                            start = Offset(x - 10f, yT),
                            end = Offset(x + 10f, yT),
                            strokeWidth = 1f,
                        )
                    }
                }

                if (bubbles.isNotEmpty()) {
                    // The count covers every bubble in the state, including those skipped because
                    // their bar is off screen.
                    val label = "${bubbles.size} pred."
                    val measured = textMeasurer.measure(
                        text = label,
                        style = TextStyle(color = hiroOnSurfaceMuted, fontSize = 10.sp),
                    )
                    drawText(textLayoutResult = measured, topLeft = Offset(padLeft + 6f, 8f))
                }
            }
        }
    }
}

/**
 * Bubble outline colours are semi-transparent green and red; the trendline colour is nearly
 * opaque.
 */
private val BuyBubble = Color(0x6634D399)
private val SellBubble = Color(0x66F87171)
private val TrendlineColor = Color(0xDDFBC02D)
