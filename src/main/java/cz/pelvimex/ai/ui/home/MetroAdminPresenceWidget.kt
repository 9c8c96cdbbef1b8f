/*
 * Renders an admin card listing active user presences, with a header that shows how many there are
 * and the minutes value passed in by the caller. MetroAdminPresenceWidget draws the card and hands
 * each of the first five entries to PresenceRow. PresenceRow picks a leading icon through
 * iconForPlatform and builds a subtitle whose last part comes from relativeSeenLabel. All content
 * comes from parameters, and nothing is remembered between recompositions.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.AdminActivePresence
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess
import cz.pelvimex.ai.ui.theme.hiroSurface
import cz.pelvimex.ai.ui.theme.hiroWarning
import java.time.Duration
import java.time.OffsetDateTime

/** Admin strip: who is active + foreground route. */
@Composable
fun MetroAdminPresenceWidget(
    items: List<AdminActivePresence>,
    minutes: Int,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing at all, not even the header, so the caller gets no placeholder.
    if (items.isEmpty()) return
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
                text = "Admin · aktivní uživatelé",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.SemiBold,
                color = hiroWarning,
            )
            // The count is the full list size, not the five rows shown, and minutes is printed as
            // given; for example, 7 items and 15 give "7 · 15 min".
            Text(
                text = "${items.size} · $minutes min",
                style = MaterialTheme.typography.labelSmall,
                color = hiroOnSurfaceMuted,
            )
        }
        // Rows keep the caller's list order, and only the first five are drawn.
        items.take(5).forEach { p -> PresenceRow(p) }
        // For example, 8 items show five rows followed by "+3 dalších".
        if (items.size > 5) {
            Text(
                text = "+${items.size - 5} dalších",
                style = MaterialTheme.typography.labelSmall,
                color = hiroOnSurfaceMuted,
            )
        }
    }
}

@Composable
private fun PresenceRow(presence: AdminActivePresence) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon is decorative, so it has no content description.
        Icon(
            imageVector = iconForPlatform(presence.platform, presence.source),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = hiroAccent,
        )
        // The weight makes this column take the width left over after the icon, so long names are
        // cut with an ellipsis instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Comparing with true means only an explicit true shows the green dot.
                if (presence.foreground == true) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(hiroSuccess),
                    )
                }
                Text(
                    text = presence.displayName,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Text(
                text = presence.machineLabel,
                style = MaterialTheme.typography.labelSmall,
                color = hiroOnSurfaceMuted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The subtitle joins the location, a non-blank route and the relative last-seen time,
            // adding " · " only when something already precedes the part. For example, a location
            // of "Praha", a blank route and a timestamp five minutes old give "Praha · před 5
            // min".
            val sub = buildString {
                presence.locationLabel?.let { append(it) }
                presence.route?.takeIf { it.isNotBlank() }?.let {
                    if (isNotEmpty()) append(" · ")
                    append(it)
                }
                if (presence.lastSeenAt.isNotBlank()) {
                    if (isNotEmpty()) append(" · ")
                    append(relativeSeenLabel(presence.lastSeenAt))
                }
            }
            if (sub.isNotBlank()) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The pin appears only for a non-blank location, so a subtitle built from
                    // route or time alone has no pin.
                    if (!presence.locationLabel.isNullOrBlank()) {
                        Icon(
                            imageVector = Icons.Default.LocationOn,
                            contentDescription = null,
                            modifier = Modifier.size(12.dp),
                            tint = hiroOnSurfaceMuted,
                        )
                    }
                    Text(
                        text = sub,
                        style = MaterialTheme.typography.labelSmall,
                        color = hiroOnSurfaceMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/**
 * The platform match is case-insensitive and works on substrings, and the phone branch is checked
 * first. A source of "mobile_device" therefore shows a phone whatever the platform says. "Windows
 * 11" gives the computer icon, and anything unmatched falls back to the person icon.
 */
private fun iconForPlatform(platform: String, source: String): ImageVector {
    val p = platform.lowercase()
    return when {
        p.contains("android") || p.contains("ios") || source == "mobile_device" ->
            Icons.Default.PhoneAndroid
        p.contains("windows") || p.contains("mac") || p.contains("linux") -> Icons.Default.Computer
        else -> Icons.Default.Person
    }
}

private fun relativeSeenLabel(iso: String): String {
    return try {
        // Swapping a space for 'T' also accepts a date and time separated by a space. The string
        // must still carry an offset, or parsing throws.
        val then = OffsetDateTime.parse(iso.replace(' ', 'T'))
        val now = OffsetDateTime.now()
        // toMinutes truncates toward zero. A timestamp in the future gives a negative count, which
        // lands in the first branch.
        val minutes = Duration.between(then, now).toMinutes()
        when {
            minutes < 1 -> "právě teď"
            // Hours use integer division, so 59 minutes reads "před 59 min" and 125 minutes reads
            // "před 2 h".
            minutes < 60 -> "před $minutes min"
            else -> "před ${minutes / 60} h"
        }
    } catch (e: Exception) {
        // Any parse failure shows at most the first 16 characters of the raw string instead of a
        // relative time.
        iso.take(16)
    }
}
