/*
 * Shows a chat-style bubble with an indeterminate spinner, a fixed label and the given status
 * line, which cross-fades whenever the text changes.
 */
package cz.pelvimex.ai.ui.chat.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroAssistantBubble
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

@Composable
fun DecisionStrip(
    line: String,
    modifier: Modifier = Modifier,
) {
    // Trimming before the blank check turns whitespace-only input such as "  " into the
    // placeholder. Because the trimmed text is also the animation key, changes only in surrounding
    // whitespace do not start a fade.
    val rawText = line.trim().ifBlank { "Zpracovávám dotaz…" }
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The side weights 0.08 + 0.84 + 0.08 sum to 1, so the bubble takes 84% of the row width,
        // centred.
        Box(modifier = Modifier.weight(0.08f))
        // The fourth corner argument is bottom-start, so only that corner is sharp, like the row's
        // other bubble shapes.
        Row(
            modifier = Modifier
                .weight(0.84f)
                .clip(RoundedCornerShape(18.dp, 18.dp, 18.dp, 4.dp))
                .background(hiroAssistantBubble)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so the spinner runs indeterminately for as long as the
            // strip is shown.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = hiroAccent,
            )
            // Weight 1f gives the text all width left after the spinner and the 10dp gap, so long
            // lines wrap inside the bubble.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "Rozhodování",
                    style = MaterialTheme.typography.labelSmall,
                    color = hiroOnSurfaceMuted,
                )
                // The lambda's line shadows the parameter; it is the animated state, so old and
                // new text both render during the fade.
                AnimatedContent(
                    targetState = rawText,
                    transitionSpec = { fadeIn() togetherWith fadeOut() },
                    label = "decision-line",
                ) { line ->
                    Text(
                        text = line,
                        style = MaterialTheme.typography.bodySmall,
                        color = hiroOnSurfaceMuted,
                    )
                }
            }
        }
        // This spacer mirrors the left one and keeps the bubble centred.
        Box(modifier = Modifier.weight(0.08f))
    }
}
