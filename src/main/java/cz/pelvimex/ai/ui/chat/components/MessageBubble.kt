/*
 * Draws one chat message as a rounded bubble, right-aligned for user messages and left-aligned
 * otherwise. The sender flag from `isUser` picks the corner shape, the background colour, the side
 * of the blank spacer, and whether the text is shown plain or through `MarkdownText`. Only
 * non-user bubbles get the small label and the optional feedback button.
 */
package cz.pelvimex.ai.ui.chat.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.ChatMessage
import cz.pelvimex.ai.data.api.isUser
import cz.pelvimex.ai.ui.theme.hiroAssistantBubble
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroUserBubble

@Composable
fun MessageBubble(
    message: ChatMessage,
    onFeedback: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val user = message.isUser
    // The bottom corner on the sender's side is cut to 4dp, forming a tail; for a user bubble that
    // is the bottom-right corner.
    val shape =
        RoundedCornerShape(
            topStart = 18.dp,
            topEnd = 18.dp,
            bottomStart = if (user) 18.dp else 4.dp,
            bottomEnd = if (user) 4.dp else 18.dp,
        )
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = if (user) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The weighted spacer sits before user bubbles, so the bubble can never reach the far
        // edge. On a 400dp row, the spacer takes 60dp and the bubble gets at most 340dp.
        if (user) Box(modifier = Modifier.weight(0.15f))
        // With `fill = false`, a short message keeps its own width instead of stretching to the
        // full 85% share.
        Column(
            modifier =
                Modifier
                    .weight(0.85f, fill = false)
                    .clip(shape)
                    .background(if (user) hiroUserBubble else hiroAssistantBubble)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (user) Alignment.End else Alignment.Start,
        ) {
            if (!user) {
                Text(
                    text = "SENTRA",
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            if (user) {
                Text(
                    text = message.text,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.bodyLarge,
                )
            } else {
                // Only non-user text goes through markdown rendering; user input is shown as
                // typed.
                MarkdownText(
                    text = message.text,
                    color = MaterialTheme.colorScheme.onBackground,
                    style =
                        MaterialTheme.typography.bodyLarge,
                )
            }
            // The button appears only when a callback is passed, so callers turn feedback on per
            // message.
            if (!user && onFeedback != null) {
                TextButton(
                    onClick = onFeedback,
                    modifier = Modifier.padding(top = 2.dp),
                ) {
                    Text(
                        text = "Spojení",
                        color = hiroOnSurfaceMuted,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            }
        }
        // This mirrors the leading spacer, keeping non-user bubbles away from the right edge.
        if (!user) Box(modifier = Modifier.weight(0.15f))
    }
}
