/*
 * Fetches the state of one codegen job by its job id.
 */
package cz.pelvimex.ai.ui.chat

import cz.pelvimex.ai.data.api.CodegenJobUi

internal class ChatViewModelPollCodegenStatus(
    private val viewModel: ChatViewModel,
    private val jobId: String,
) {

    suspend operator fun invoke(): CodegenJobUi? {
        return try {
            viewModel.api.getCodegenJob(jobId)
        } catch (e: Exception) {
            null
        }
    }
}
