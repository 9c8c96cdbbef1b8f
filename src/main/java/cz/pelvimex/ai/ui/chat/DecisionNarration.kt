/*
 * Animates narration for the outbound text and feeds every line to a DecisionLineCollector,
 * suspending until the flow finishes.
 */
package cz.pelvimex.ai.ui.chat

internal class DecisionNarration(
    private val outboundText: String,
    private val viewModel: ChatViewModel,
) {

    suspend operator fun invoke() {
        ChatDecisionNarrator.animate(outboundText).collect(
            DecisionLineCollector(viewModel),
        )
    }
}
