/*
 * Draws a back-arrow button that calls onBack when tapped; the auto-mirrored icon flips in
 * right-to-left layouts and has a spoken description.
 */
package cz.pelvimex.ai.ui.learning

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun LearningTopBarNavigationIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
    }
}
