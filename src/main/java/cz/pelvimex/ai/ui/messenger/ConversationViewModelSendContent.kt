/*
 * Sends content to conversation cid through the API, tagged with type, the reply target and this
 * device's id.
 */
package cz.pelvimex.ai.ui.messenger

import java.util.UUID

class ConversationViewModelSendContent(private val model: ConversationViewModel, private val cid: String, private val content: Triple<String, String?, Int>, private val type: String, private val odpovedNa: String?) {
    /**
     * Each call generates a new random UUID.
     */
    suspend fun run() = model.api.sendMessengerMessage(cid, content.first, content.second, type, UUID.randomUUID().toString(), model.identity.deviceId, content.third, odpovedNa)
}
