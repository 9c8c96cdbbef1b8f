/*
 * Every outlook field, including probability and confidence, is a nullable string, so any may be
 * absent.
 */
package cz.pelvimex.ai.data.api

data class TradingMlOutlook(
    val direction: String?,
    val confidence: String?,
    val probUp: String?,
    val reason: String?,
    val engineId: String?,
    val mtfSummary: String?,
    val predictionPath: String?,
)
