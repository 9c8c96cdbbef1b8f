/*
 * Fetches the codegen orchestrator JSON for a thread id.
 */
package cz.pelvimex.ai.ui.chat

import org.json.JSONObject

internal class ChatViewModelPollCodegenOrchestrator(
    private val viewModel: ChatViewModel,
    private val tid: String,
) {

    suspend operator fun invoke(): JSONObject? {
        return try {
            viewModel.api.getCodegenOrchestrator(tid)
        } catch (e: Exception) {
            null
        }
    }
}
