package cz.pelvimex.ai.ui.messenger

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Held as a lambda value to fill a composable slot; contentDescription is the screen-reader label.
 */
private val closeIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = "Zavřít",
        tint = Color.White,
    )
}
