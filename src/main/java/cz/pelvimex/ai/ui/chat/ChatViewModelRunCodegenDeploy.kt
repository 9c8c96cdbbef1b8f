/*
 * Runs a supplied suspend block on a fixed folder string and returns its JSON result.
 */
package cz.pelvimex.ai.ui.chat

import org.json.JSONObject

internal class ChatViewModelRunCodegenDeploy(
    private val block: suspend (String) -> JSONObject,
    private val folder: String,
) {

    suspend operator fun invoke(): JSONObject {
        return block(folder)
    }
}
