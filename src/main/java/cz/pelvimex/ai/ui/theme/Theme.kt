package cz.pelvimex.ai.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Dark only: the screens paint their own backgrounds with [hiroBackground] and read the roles
 * below through MaterialTheme.colorScheme, so both paths give the same colours. The surface
 * container roles (sheets, menus, dialogs) are set too, otherwise Material's baseline purple
 * tints would show there.
 */
private val HiroDarkColorScheme = darkColorScheme(
    primary = hiroAccent,
    onPrimary = hiroBackground,
    primaryContainer = hiroPrimaryContainer,
    onPrimaryContainer = hiroOnBackground,
    secondary = hiroAccent,
    onSecondary = hiroBackground,
    secondaryContainer = hiroSurfaceVariant,
    onSecondaryContainer = hiroOnSurface,
    tertiary = hiroSuccess,
    background = hiroBackground,
    onBackground = hiroOnBackground,
    surface = hiroSurface,
    onSurface = hiroOnSurface,
    surfaceVariant = hiroSurfaceVariant,
    onSurfaceVariant = hiroOnSurfaceMuted,
    surfaceContainerLowest = hiroBackground,
    surfaceContainerLow = hiroSurface,
    surfaceContainer = hiroSurface,
    surfaceContainerHigh = hiroSurfaceVariant,
    surfaceContainerHighest = hiroSurfaceVariant,
    error = hiroError,
    onError = hiroBackground,
    outline = hiroOutline,
    outlineVariant = hiroOutline,
)

@Composable
fun HiroTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = HiroDarkColorScheme,
        content = content,
    )
}
