/*
 * Opening a topic only reruns the model's pripravKlice step.
 */
package cz.pelvimex.ai.ui.messenger

class ConversationViewModelOpenTopic(private val model: ConversationViewModel) {
    fun run() {
        model.pripravKlice()
    }
}
