package cz.pelvimex.ai.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.ChatMessage
import cz.pelvimex.ai.data.api.isUser
import cz.pelvimex.ai.ui.chat.components.DecisionStrip
import cz.pelvimex.ai.ui.chat.components.MessageBubble
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

/**
 * One message of the conversation: [MessageBubble] plus, when [showFooterMeta], a small line with
 * the model and the routing tag. Feedback is offered only on messages the user did not write.
 */
@Composable
internal fun ChatMessageBubble(
    message: ChatMessage,
    modelLabel: String?,
    routingTag: String?,
    showFooterMeta: Boolean,
    onFeedback: ((ChatMessage) -> Unit)?,
    modifier: Modifier = Modifier,
) {
    val user = message.isUser
    val onFb = if (!user && onFeedback != null) {
        remember(onFeedback, message) { MessageFeedbackAction(onFeedback, message) }
    } else {
        null
    }
    Column(modifier = modifier.fillMaxWidth()) {
        MessageBubble(message = message, onFeedback = onFb)
        val meta = listOfNotNull(modelLabel, routingTag).filter { it.isNotBlank() }
        if (showFooterMeta && meta.isNotEmpty()) {
            Text(
                text = meta.joinToString(" · "),
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
                textAlign = if (user) TextAlign.End else TextAlign.Start,
            )
        }
    }
}

/** The decision strip while a send is in flight; without a line it shows the default notice. */
@Composable
internal fun ChatDecisionStrip(
    line: String?,
    modifier: Modifier = Modifier,
) {
    DecisionStrip(line = line ?: "Zpracovávám dotaz…", modifier = modifier)
}
