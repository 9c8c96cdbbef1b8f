/*
 * Maps a list index to the key of that prediction, using the given key function.
 */
package cz.pelvimex.ai.ui.trading

import cz.pelvimex.ai.data.api.TradingPrediction

class PredictionKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<TradingPrediction>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
