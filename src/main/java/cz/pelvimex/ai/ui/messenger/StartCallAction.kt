package cz.pelvimex.ai.ui.messenger

import cz.pelvimex.ai.data.api.MessengerConversation

/**
 * Call button of a conversation card: hands on the conversation, the kind of call and whether it is
 * a group (more than two members), so the caller can ring one person or everyone.
 */
internal class StartCallAction(
    private val onStartCall: (MessengerConversation, CallKind, Boolean) -> Unit,
    private val convo: MessengerConversation,
) : (String) -> Unit {
    override fun invoke(callType: String) {
        onStartCall(convo, CallKind.fromApi(callType), convo.memberIds.size > 2)
    }
}
