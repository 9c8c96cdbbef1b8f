/*
 * Replaces the model's messages with list, then rebuilds pins from only those messages whose id is
 * in pinIds.
 */
package cz.pelvimex.ai.ui.messenger

class ConversationViewModelLoadMessages(private val model: ConversationViewModel, private val list: ArrayList<ChatMessage>, private val pinIds: List<String>) {
    fun run(): Boolean {
        model.messages.clear()
        model.messages.addAll(list)
        model.pins.clear()
        return model.pins.addAll(list.filter { it.id in pinIds })
    }
}
