/*
 * Composable that draws the camera-switch icon tinted with the theme's hiroAccent colour instead
 * of white.
 */
package cz.pelvimex.ai.ui.call

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cameraswitch
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import cz.pelvimex.ai.ui.theme.hiroAccent

@Composable
fun CameraSwitchIcon() {
    Icon(
        Icons.Filled.Cameraswitch,
        "Přepnout kameru",
        tint = hiroAccent
    )
}
