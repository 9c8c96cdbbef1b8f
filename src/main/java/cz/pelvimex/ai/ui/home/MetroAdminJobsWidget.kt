/*
 * Renders a home-screen card of running background tasks and maps a task to a hub destination.
 * MetroAdminJobsWidget draws a header with the title and total count, then hands up to four tasks
 * to AdminJobRow. AdminJobRow picks an icon through iconForTask and shows either a progress bar or
 * a spinner, depending on whether progress is set. A tap only calls the caller's onTaskClick.
 * hubDestinationForAdminTask is a separate mapping the caller can use; it switches on the same
 * kind strings as iconForTask.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.AdminActiveTask
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface
import cz.pelvimex.ai.ui.theme.hiroWarning

/** Běžící úlohy na pozadí (jobs, sync, učení, trading cykly) — card jako metro widget; prázdný seznam nic nevykreslí. */
@Composable
fun MetroAdminJobsWidget(
    tasks: List<AdminActiveTask>,
    onTaskClick: (AdminActiveTask) -> Unit,
    modifier: Modifier = Modifier,
    title: String = "Běží na pozadí",
) {
    // Returning before the Column means an empty list draws nothing at all: no border, padding or
    // spacing.
    if (tasks.isEmpty()) return
    // One shape is shared by the background and the border, so the outline follows the same
    // rounded corners as the fill.
    val shape = RoundedCornerShape(10.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(hiroSurface, shape)
            .border(1.dp, hiroWarning.copy(alpha = 0.45f), shape)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                style = MaterialTheme.typography.labelLarge,
                color = hiroWarning,
                fontWeight = FontWeight.SemiBold,
            )
            // The count is the full tasks.size, not the number of rows shown, so it can be larger
            // than four.
            Text(
                tasks.size.toString(),
                style = MaterialTheme.typography.labelSmall,
                color = hiroOnSurfaceMuted,
            )
        }
        tasks.take(4).forEach { task ->
            AdminJobRow(
                task = task,
                onClick = { onTaskClick(task) },
            )
        }
        // Only the first four tasks in list order get rows. For example, 7 tasks show four rows
        // and then "+3 dalších úloh".
        if (tasks.size > 4) {
            Text(
                "+${tasks.size - 4} dalších úloh",
                style = MaterialTheme.typography.labelSmall,
                color = hiroOnSurfaceMuted,
            )
        }
    }
}

@Composable
private fun AdminJobRow(
    task: AdminActiveTask,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the vertical padding is part of the tap area. The whole
    // row, including the icon and spinner, triggers onClick.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With a null contentDescription, accessibility services skip the icon, and the title text
        // carries the meaning.
        Icon(
            imageVector = iconForTask(task.kind),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = hiroAccent,
        )
        // weight(1f) gives the text column all width left over by the fixed-size icon and spinner,
        // so long titles are ellipsized instead of pushing the spinner out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                task.title,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            val sub = buildString {
                if (task.status.isNotBlank()) append(task.status)
                task.detail?.takeIf { it.isNotBlank() }?.let { d ->
                    if (isNotEmpty()) append(" · ")
                    append(d)
                }
            }
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    style = MaterialTheme.typography.labelSmall,
                    color = hiroOnSurfaceMuted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Progress is read as a percentage. A value of 40 becomes the fraction 0.4 for the bar
            // and the label "40 %".
            task.progress?.let { p ->
                LinearProgressIndicator(
                    progress = { p / 100f },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .height(4.dp),
                    color = hiroAccent,
                    trackColor = hiroOnSurfaceMuted.copy(alpha = 0.25f),
                )
                Text(
                    "$p %",
                    modifier = Modifier.padding(top = 2.dp),
                    style = MaterialTheme.typography.labelSmall,
                    color = hiroOnSurfaceMuted,
                )
            }
        }
        // The indeterminate spinner appears only when progress is absent, so each row shows
        // exactly one kind of indicator.
        if (task.progress == null) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = hiroAccent,
            )
        }
    }
}

/**
 * Any kind not listed falls back to the generic Sync icon. Both trading kinds share the chart
 * icon.
 */
private fun iconForTask(kind: String): ImageVector = when (kind) {
    "job" -> Icons.Default.Memory
    "sync" -> Icons.Default.CloudSync
    "learning" -> Icons.Default.School
    "trading_cycle", "trading_bot" -> Icons.Default.ShowChart
    else -> Icons.Default.Sync
}

/** Cíl navigace pro kliknutou úlohu, nebo null pro neznámý druh úlohy. */
fun hubDestinationForAdminTask(task: AdminActiveTask): HubDestination? = when (task.kind) {
    "job" -> if (task.title.contains("kód", ignoreCase = true) || task.title.contains("codegen", ignoreCase = true)) {
        // A "job" whose title contains "kód" or "codegen", ignoring case, opens Chat. Every other
        // job goes to ServerOverview. Kinds not matched below return null, so the caller must
        // handle a task with no destination.
        HubDestination.Chat
    } else {
        HubDestination.ServerOverview
    }
    "sync" -> HubDestination.Settings
    "learning" -> HubDestination.Learning
    "trading_cycle", "trading_bot" -> HubDestination.Trading
    else -> null
}
