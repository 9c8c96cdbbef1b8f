/*
 * Optional gate verdict with allowed flag, signal, score, summary and direction; every field
 * defaults to null.
 */
package cz.pelvimex.ai.data.api

data class TradingDisciplineGate(
    val allowed: Boolean? = null,
    val signal: String? = null,
    val score: Int? = null,
    val summary: String? = null,
    val mtfDirection: String? = null,
)
