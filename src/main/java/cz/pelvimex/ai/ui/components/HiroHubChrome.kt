/*
 * Gives screens two ways to return to the hub, and both call the caller's onBackToHub lambda.
 * HiroHubTopBar puts that callback on a leading back-arrow button in a top app bar. HiroHubDock
 * makes a whole rounded, full-width surface the tap target. Neither holds state, and both use the
 * HiroSurface and HiroOnBackground theme colors.
 */
package cz.pelvimex.ai.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.HiroOnBackground
import cz.pelvimex.ai.ui.theme.HiroSurface

/**
 * The opt-in is needed because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HiroHubTopBar(
    title: String,
    onBackToHub: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // These colors replace the Material defaults for the container and title, so the bar matches
    // the dock.
    TopAppBar(
        modifier = modifier,
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = HiroSurface,
            titleContentColor = HiroOnBackground,
        ),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The logo mark and the title share one vertically centered row, with a 10dp gap
                // between them.
                HiroLogoMark(size = 28.dp)
                Spacer(Modifier.width(10.dp))
                Text(
                    text = title,
                    fontWeight = FontWeight.SemiBold,
                    color = HiroOnBackground,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onBackToHub) {
                // The content description gives screen readers a label for the back action.
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Domu",
                    tint = HiroOnBackground,
                )
            }
        },
    )
}

@Composable
fun HiroHubDock(
    onBackToHub: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Padding comes after fillMaxWidth, so the surface spans the parent minus a 16dp horizontal
    // inset. Passing onClick to Surface makes the entire pill respond to taps.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = RoundedCornerShape(28.dp),
        color = HiroSurface,
        shadowElevation = 0.dp,
        onClick = onBackToHub,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // The description is null because the clickable surface and its text already label the
            // action. Both the icon and the text use 0.35 alpha to get the same muted tint.
            Icon(
                Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
                tint = HiroOnBackground.copy(alpha = 0.35f),
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Nástupiště",
                color = HiroOnBackground.copy(alpha = 0.35f),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }
}
