/*
 * Maps a list index to the content type of the prediction at that index.
 */
package cz.pelvimex.ai.ui.trading

import cz.pelvimex.ai.data.api.TradingPrediction

class PredictionContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<TradingPrediction>,
) : (Int) -> Any? {
    /**
     * The index must lie within items.
     */
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
