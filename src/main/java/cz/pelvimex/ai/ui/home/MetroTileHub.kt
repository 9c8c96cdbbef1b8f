/*
 * Builds the home screen as a vertically scrolling stack of gradient tiles inside a
 * pull-to-refresh container. MetroTileHub keeps no data of its own: every value arrives as a
 * parameter, and taps leave only through the onRefresh and onNavigate callbacks, so the caller
 * owns loading and routing. The isLoading flag drives both the pull indicator and the spinner in
 * the logo tile, and the weather tile, the logo tile and the fallback SENTRA tile all call
 * onRefresh. MetroTile is the shared rounded tile that the server tile and the bottom row use. The
 * weather and logo tiles draw their own gradients on the same transparent-surface pattern.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cz.pelvimex.ai.data.api.AdminActivePresence
import cz.pelvimex.ai.data.api.AdminActiveTask
import cz.pelvimex.ai.data.api.DashboardSummary
import cz.pelvimex.ai.data.api.MobileCapabilities
import cz.pelvimex.ai.data.api.WeatherSummary
import cz.pelvimex.ai.data.parity.ParityHubTile
import cz.pelvimex.ai.location.LocationFix
import cz.pelvimex.ai.ui.components.HiroLogoMark
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroOnBackground
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSuccess
import cz.pelvimex.ai.ui.theme.hiroWarning
import java.util.Locale

/**
 * Lays out the hub from top to bottom: greeting, optional error banner, task panel, weather,
 * parity rows, server and logo row, then the shortcut row. backgroundTasks defaults to tasks, so a
 * caller that passes only tasks feeds the same list to the task panel and to the parity rows. The
 * default capabilities object is built from positional booleans, so changing its constructor order
 * silently changes which tiles appear.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MetroTileHub(
    name: String?,
    weather: WeatherSummary?,
    localLocation: LocationFix?,
    locationAddress: String?,
    summary: DashboardSummary?,
    deviceCount: Int,
    isLoading: Boolean,
    errorMessage: String?,
    onRefresh: () -> Unit,
    onNavigate: (HubDestination) -> Unit,
    tasks: List<AdminActiveTask> = emptyList(),
    backgroundTasks: List<AdminActiveTask> = tasks,
    adminActivePresence: List<AdminActivePresence> = emptyList(),
    adminPresenceWindowMinutes: Int = 45,
    onAdminTaskClick: (AdminActiveTask) -> Unit = {},
    capabilities: MobileCapabilities = MobileCapabilities(true, true, true, true, true, true, true, true, false, true, true),
    parityHubTiles: List<ParityHubTile> = emptyList(),
    modifier: Modifier = Modifier,
) {
    // The greeting text comes entirely from greetingForHour, and this composable adds only the
    // optional name suffix.
    val greeting = greetingForHour()
    // A name padded with spaces is trimmed. An empty or all-space name becomes null, so the header
    // shows the greeting alone and not a greeting followed by a dangling comma.
    val userName = name?.trim()?.takeIf { it.isNotEmpty() }
    // Shadows the Int parameter with a nullable String. A count of 3 becomes "3", while 0 or a
    // negative count becomes null, so the Devices tile then shows no subtitle line at all.
    val deviceCount = deviceCount.takeIf { it > 0 }?.toString()
    // Pulling calls onRefresh, but the indicator stays visible only while isLoading is true, so
    // the caller must set it back to false when its reload finishes.
    PullToRefreshBox(
        isRefreshing = isLoading,
        onRefresh = onRefresh,
        modifier = modifier.fillMaxSize(),
    ) {
        // The background is applied before verticalScroll so it fills the viewport, and the
        // padding comes after it so the padding scrolls with the content. Scrolling gives children
        // an unbounded height, which is why the tile rows below set fixed heights for their
        // fillMaxSize and weight children to resolve against.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(hiroBackground)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Produces "greeting, name" when a usable name exists, otherwise the bare greeting.
            Text(
                text = userName?.let { "$greeting, $it" } ?: greeting,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = hiroOnBackground,
                modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
            )

            // Any non-null message shows the banner, including an empty string. Only null hides
            // it.
            errorMessage?.let { HomeErrorBanner(message = it) }

            // Admin activity is shown only when capabilities.isAdmin is set, while the background
            // task list is always passed in.
            MetroBackgroundTasksPanel(
                backgroundTasks = backgroundTasks,
                adminActivePresence = adminActivePresence,
                adminPresenceWindowMinutes = adminPresenceWindowMinutes,
                showAdminActivity = capabilities.isAdmin,
                onAdminTaskClick = onAdminTaskClick,
            )

            // Tapping the weather tile triggers the same onRefresh as pulling, which is how the
            // "tap to refresh" prompt in its failed state works.
            MetroWeatherTile(
                weather = weather,
                localLocation = localLocation,
                locationAddress = locationAddress,
                onClick = onRefresh,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(152.dp),
            )

            // Server-supplied parity tiles take precedence. When the list is empty, the rows are
            // built from capabilities instead, and both paths receive the background tasks and
            // navigation callback.
            if (parityHubTiles.isNotEmpty()) {
                ParityHubRows(parityHubTiles, backgroundTasks, onNavigate)
            } else {
                ParityHubRowsFallback(capabilities, backgroundTasks, onNavigate)
            }

            // The fixed 200dp height gives the weighted children a bounded height inside the
            // scrolling column. Each half gets half of the width minus the 8dp gap.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(200.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    MetroServerTile(
                        summary = summary,
                        onClick = { onNavigate(HubDestination.ServerOverview) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                    )
                }
                // The logo tile shows a spinner while isLoading is true and calls onRefresh when
                // tapped.
                MetroHubLogoTile(
                    isRefreshing = isLoading,
                    onClick = onRefresh,
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                )
            }

            // This row always holds five equally weighted tiles. With 360dp of content width, the
            // four 8dp gaps leave 328dp, so each tile is about 65.6dp wide, which is why titles
            // and subtitles are limited to one ellipsized line.
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(96.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The subtitle is the count string, or null when there are no devices, which hides
                // the line.
                MetroTile(
                    title = "Zařízení",
                    onClick = { onNavigate(HubDestination.Devices) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    gradient = listOf(Color(0xFF1E3A5F), Color(0xFF12243D)),
                    icon = Icons.Default.PhoneAndroid,
                    subtitle = deviceCount,
                )
                MetroTile(
                    title = "Oznámení",
                    onClick = { onNavigate(HubDestination.Notifications) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    gradient = listOf(Color(0xFF4A3728), Color(0xFF2A1F18)),
                    icon = Icons.Default.Notifications,
                )
                MetroTile(
                    title = "Více",
                    onClick = { onNavigate(HubDestination.Settings) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    gradient = listOf(Color(0xFF1A2E38), Color(0xFF0D1820)),
                    icon = Icons.Default.Settings,
                )
                MetroTile(
                    title = "Platforma",
                    onClick = { onNavigate(HubDestination.Platform) },
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxSize(),
                    gradient = listOf(Color(0xFF20304A), Color(0xFF111C2C)),
                    icon = Icons.Default.Dashboard,
                    subtitle = "Guard · Lab · Studio",
                )
                // The fifth slot switches on capabilities.fleet. Without fleet, a SENTRA tile
                // takes the place so the row keeps five tiles, and it refreshes rather than
                // navigates.
                if (capabilities.fleet) {
                    MetroTile(
                        title = "Fleet",
                        onClick = { onNavigate(HubDestination.Fleet) },
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize(),
                        gradient = listOf(Color(0xFF1A2A4A), Color(0xFF0E1828)),
                        icon = Icons.Default.Cloud,
                        subtitle = "Edge",
                    )
                } else {
                    MetroTile(
                        title = "SENTRA",
                        onClick = onRefresh,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxSize(),
                        gradient = listOf(Color(0xFF0C2A33), Color(0xFF061820)),
                        icon = Icons.Default.Memory,
                        subtitle = "Obnovit",
                    )
                }
            }

            // The spacer adds 8dp on top of the column's 8dp item spacing and its 10dp bottom
            // padding, leaving extra room under the last row at the scroll end.
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Centered brand tile that swaps the logo mark for a progress spinner while isRefreshing is true.
 * The 52dp spinner is smaller than the 72dp logo, so the centered content shifts slightly when the
 * state flips.
 */
@Composable
private fun MetroHubLogoTile(
    isRefreshing: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    // With no explicit center, the radial gradient is centered on the tile, fading from the
    // lighter color in the middle to the darkest at the edges.
    val gradient = Brush.radialGradient(
        colors = listOf(
            Color(0xFF1A4A58),
            Color(0xFF0A2530),
            Color(0xFF040E14),
        ),
    )
    // The Surface is transparent, so the gradient drawn by the inner Box is what shows. Clipping
    // to the same rounded shape keeps both the gradient and the click ripple inside the corners.
    Surface(
        onClick = onClick,
        modifier = modifier.clip(shape),
        shape = shape,
        color = Color.Transparent,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(gradient)
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                if (isRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(52.dp),
                        strokeWidth = 2.dp,
                        color = hiroAccent,
                    )
                } else {
                    HiroLogoMark(size = 72.dp)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "SENTRA",
                    color = hiroAccent,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 4.sp,
                )
                Text(
                    text = "úvodní hub",
                    style = MaterialTheme.typography.labelSmall,
                    color = hiroOnSurfaceMuted,
                )
            }
        }
    }
}

/**
 * Shows one of three states, chosen by a when over weather: null shows a loading row, ok false
 * shows a prompt to tap for a refresh, and anything else shows the place, coordinates, temperature
 * and wind. Taps always call onClick.
 */
@Composable
private fun MetroWeatherTile(
    weather: WeatherSummary?,
    localLocation: LocationFix?,
    locationAddress: String?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    val gradient = Brush.horizontalGradient(
        colors = listOf(
            Color(0xFF1D5A72),
            Color(0xFF0C3040),
            Color(0xFF061820),
        ),
    )
    Surface(
        onClick = onClick,
        modifier = modifier.clip(shape),
        shape = shape,
        color = Color.Transparent,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(gradient)
                .padding(horizontal = 18.dp, vertical = 14.dp),
        ) {
            when {
                // A null summary is treated as still loading, never as a failure.
                weather == null -> Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        strokeWidth = 2.dp,
                        color = hiroAccent,
                    )
                    Text(
                        "Načítám počasí…",
                        color = hiroOnSurfaceMuted,
                    )
                }

                // By this branch weather is smart-cast to non-null, so a summary with ok false
                // only invites a tap. It shows no partial data.
                !weather.ok -> Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(
                        "Počasí",
                        color = hiroAccent,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Text(
                        "Klepnutím obnovíte data",
                        style = MaterialTheme.typography.bodySmall,
                        color = hiroOnSurfaceMuted,
                    )
                }

                else -> {
                    // The address is preferred over the place from the weather service, and blank
                    // strings count as absent at both steps. When both are blank, placeLabel is
                    // null and no place line is drawn.
                    val placeLabel = locationAddress?.takeIf { it.isNotBlank() }
                        ?: weather.place?.takeIf { it.isNotBlank() }
                    // toInt drops any fraction rather than rounding, so 21.7 shows as "21". A
                    // missing temperature shows a dash before the unit.
                    val temp = weather.temperatureC?.toInt()?.toString() ?: "—"
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                        ) {
                            placeLabel?.let {
                                Text(
                                    it,
                                    style = MaterialTheme.typography.titleSmall,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    color = hiroOnBackground,
                                )
                            }
                            // Coordinates use five decimals in the default locale, so a device
                            // with a comma decimal separator shows "1,23456, 7,89012". Only when
                            // there is no location fix but a place label exists does the muted
                            // "Počasí" caption appear in that slot. With neither, the slot stays
                            // empty.
                            localLocation?.let {
                                Text(
                                    text = String.format(Locale.getDefault(), "%.5f, %.5f", it.lat, it.lon),
                                    style = MaterialTheme.typography.labelSmall,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                    color = hiroOnSurfaceMuted,
                                )
                            } ?: placeLabel?.let {
                                Text(
                                    "Počasí",
                                    style = MaterialTheme.typography.labelLarge,
                                    color = hiroAccent.copy(alpha = 0.9f),
                                )
                            }
                            Row(verticalAlignment = Alignment.Bottom) {
                                Text(
                                    text = temp,
                                    fontSize = 40.sp,
                                    fontWeight = FontWeight.Light,
                                    color = hiroOnBackground,
                                )
                                Text(
                                    text = "°C",
                                    modifier = Modifier.padding(start = 2.dp, bottom = 5.dp),
                                    color = hiroOnSurfaceMuted,
                                )
                            }
                        }
                        // Wind appears only when windKmh is present. It is truncated the same way
                        // as the temperature and sits on the right edge because of SpaceBetween.
                        weather.windKmh?.let {
                            Text(
                                text = "${it.toInt()} km/h vítr",
                                style = MaterialTheme.typography.labelSmall,
                                color = hiroOnSurfaceMuted,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Wraps MetroTile with a health-colored gradient. A null summary counts as ok, so while loading
 * the tile is green and shows "…". A summary with cpuPercent 37.9 and two service issues gets the
 * orange gradient, the warning accent and "CPU 37 %". The "Online" or "Pozor" text appears only
 * when cpuPercent is null.
 */
@Composable
private fun MetroServerTile(
    summary: DashboardSummary?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ok = summary == null || summary.servicesIssues == 0
    MetroTile(
        title = "Server",
        onClick = onClick,
        modifier = modifier,
        gradient = if (ok) {
            listOf(Color(0xFF14532D), Color(0xFF0A2618))
        } else {
            listOf(Color(0xFF5C2D0E), Color(0xFF2A1408))
        },
        icon = Icons.Default.Memory,
        subtitle = summary?.cpuPercent?.let { "CPU ${it.toInt()} %" }
            ?: if (summary == null) "…" else if (ok) "Online" else "Pozor",
        accent = if (ok) hiroSuccess else hiroWarning,
    )
}

/**
 * Public rounded tile used across the hub. The gradient list is drawn as a linear gradient under
 * 12dp of padding, and the default of two identical background colors yields a flat fill. The
 * accent color tints both the icon and the title, while the subtitle always stays muted.
 */
@Composable
fun MetroTile(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    gradient: List<Color> = listOf(hiroBackground, hiroBackground),
    icon: ImageVector? = null,
    subtitle: String? = null,
    accent: Color = hiroOnBackground,
) {
    val shape = RoundedCornerShape(8.dp)
    Surface(
        onClick = onClick,
        modifier = modifier.clip(shape),
        shape = shape,
        color = Color.Transparent,
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Brush.linearGradient(gradient))
                .padding(12.dp),
        ) {
            // SpaceBetween pins the icon to the top and the text block to the bottom. Without an
            // icon, the text block is the only child and sits at the top.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                icon?.let {
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = accent.copy(alpha = 0.95f),
                    )
                }
                Column {
                    Text(
                        title,
                        color = accent,
                        fontWeight = FontWeight.SemiBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    // A null subtitle drops the second line entirely rather than leaving an empty
                    // gap.
                    subtitle?.let {
                        Text(
                            it,
                            color = hiroOnSurfaceMuted,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
