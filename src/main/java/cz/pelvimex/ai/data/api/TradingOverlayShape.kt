/*
 * Holds one overlay shape as an immutable data class value.
 */
package cz.pelvimex.ai.data.api

/**
 * Only shapeId and shapeType must be given; the other fields default to null, and points defaults
 * to an empty list.
 */
data class TradingOverlayShape(
    val shapeId: String,
    val shapeType: String,
    val label: String? = null,
    val bias: String? = null,
    val zoneKind: String? = null,
    val barTimeStart: String? = null,
    val barTimeEnd: String? = null,
    val priceTop: Double? = null,
    val priceBottom: Double? = null,
    val price: Double? = null,
    val points: List<TradingOverlayPoint> = emptyList()
)
