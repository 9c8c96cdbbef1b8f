/*
 * Sets each collected line as the live decision line, checking isSending per line, so lines
 * arriving outside a send are dropped.
 */
package cz.pelvimex.ai.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class DecisionLineCollector(
    private val viewModel: ChatViewModel,
) : FlowCollector<String> {

    override suspend fun emit(line: String) {
        if (viewModel.isSending) {
            viewModel.liveDecisionLine = line
        }
    }
}
