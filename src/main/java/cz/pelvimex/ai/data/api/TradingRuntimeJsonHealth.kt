/*
 * Health state for runtime JSON; with no arguments, both flags are false and there is no error.
 */
package cz.pelvimex.ai.data.api

data class TradingRuntimeJsonHealth(
    val corrupt: Boolean = false,
    val repaired: Boolean = false,
    val lastError: String? = null,
    val lastEventAt: String? = null
)
