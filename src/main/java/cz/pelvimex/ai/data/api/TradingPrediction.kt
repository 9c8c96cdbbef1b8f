/*
 * Prediction record whose five fields must all be passed, even the nullable ones.
 */
package cz.pelvimex.ai.data.api

data class TradingPrediction(
    val id: String,
    val title: String,
    val body: String?,
    val side: String?,
    val createdAt: String?
)
