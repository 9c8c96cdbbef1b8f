/*
 * Renders a card that summarises engagement analytics from the editorial view model. A header row
 * holds the title and a Reload button that asks the view model to refresh analytics. The body
 * reads viewModel.analytics each time it composes and shows either a placeholder or one compact
 * line per entry.
 */
package cz.pelvimex.ai.ui.content

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface

@Composable
internal fun ContentEngagementCard(viewModel: ContentEditorialViewModel) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = hiroSurface),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // SpaceBetween puts the title at the left edge and the Reload button at the right.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Engagement", style = MaterialTheme.typography.titleSmall, color = hiroAccent)
                // The click only calls refreshAnalytics; this card neither waits for nor reads its
                // result.
                OutlinedButton(onClick = { viewModel.refreshAnalytics() }) { Text("Reload") }
            }
            // An empty list shows a muted "no data" note. Otherwise each row joins the platform,
            // the topic cut to 40 characters, the score formatted to one decimal and the summary,
            // and it is clipped to two lines with an ellipsis. The score uses the default locale,
            // so 3.14159 shows as 3,1 on a Czech device.
            if (viewModel.analytics.isEmpty()) {
                Text("Žádná data.", style = MaterialTheme.typography.bodySmall, color = hiroOnSurfaceMuted)
            } else {
                // Only the first eight analytics entries are listed.
                viewModel.analytics.take(8).forEach { stat ->
                    Text(
                        "${stat.platform} · ${stat.topic.take(40)} · score ${"%.1f".format(stat.score)} · ${stat.summary}",
                        style = MaterialTheme.typography.bodySmall,
                        color = hiroOnSurfaceMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
