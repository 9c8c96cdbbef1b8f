package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.AdminActivePresence
import cz.pelvimex.ai.data.api.AdminActiveTask
import cz.pelvimex.ai.ui.theme.hiroError
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Czech greeting for the hub's first line; [hour] is 0..23 and defaults to the device clock. */
fun greetingForHour(hour: Int = LocalTime.now().hour): String = when (hour) {
    in 4..9 -> "Dobré ráno"
    in 10..11 -> "Dobrý den"
    in 12..17 -> "Dobré odpoledne"
    else -> "Dobrý večer"
}

/**
 * "Naposledy 3. 5. 14:20" in the device's zone for an ISO timestamp with offset (a space instead
 * of "T" is accepted, as the presence strip does); text that does not parse is shown cut to 16
 * characters, a blank value as unknown.
 */
fun formatLastSeen(seen: String): String {
    val raw = seen.trim()
    if (raw.isEmpty()) return "Naposledy: neznámo"
    return try {
        val local = OffsetDateTime.parse(raw.replace(' ', 'T')).atZoneSameInstant(ZoneId.systemDefault())
        "Naposledy " + local.format(DateTimeFormatter.ofPattern("d. M. HH:mm"))
    } catch (_: Exception) {
        "Naposledy " + raw.take(16)
    }
}

/** Load error of the hub, shown under the greeting until the next successful refresh. */
@Composable
fun HomeErrorBanner(message: String) {
    Text(
        text = message,
        modifier = Modifier
            .fillMaxWidth()
            .background(hiroError.copy(alpha = 0.15f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        style = MaterialTheme.typography.bodySmall,
        color = hiroError,
    )
}

/**
 * The hub's activity strip: running background tasks for everyone (a non-admin sees only this
 * device's own sync tasks), and for admins also the users active within the server's window.
 * Each widget draws nothing while its list is empty.
 */
@Composable
fun MetroBackgroundTasksPanel(
    backgroundTasks: List<AdminActiveTask>,
    adminActivePresence: List<AdminActivePresence>,
    adminPresenceWindowMinutes: Int,
    showAdminActivity: Boolean,
    onAdminTaskClick: (AdminActiveTask) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MetroAdminJobsWidget(
            tasks = backgroundTasks,
            onTaskClick = onAdminTaskClick,
        )
        if (showAdminActivity) {
            MetroAdminPresenceWidget(
                items = adminActivePresence,
                minutes = adminPresenceWindowMinutes,
            )
        }
    }
}
