/*
 * How a hub tile looks and where it leads: gradient colours, icon, optional subtitle, destination.
 */
package cz.pelvimex.ai.data.parity

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import cz.pelvimex.ai.ui.home.HubDestination

data class ParityTileStyle(
    val gradient: List<Color>,
    val icon: ImageVector,
    val subtitle: String? = null,
    val destination: HubDestination,
)
