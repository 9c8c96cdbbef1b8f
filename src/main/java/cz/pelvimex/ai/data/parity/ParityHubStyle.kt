/*
 * Maps hub tile keys to a visual style and a navigation destination, so a parsed ParityHubTile can
 * be drawn and opened. resolve looks up the fixed style for a tile's key and swaps in a subtitle
 * taken from running background tasks when one matches. destination does the key-to-destination
 * lookup on its own. Both read the same read-only baseStyles map, so a key missing from it has
 * neither a style nor a destination, and the two methods can be called in any order.
 */
package cz.pelvimex.ai.data.parity

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FitnessCenter
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShowChart
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.ui.graphics.Color
import cz.pelvimex.ai.data.api.AdminActiveTask
import cz.pelvimex.ai.ui.home.HubDestination

object ParityHubStyle {
    /**
     * Each entry pairs a gradient, an icon and a destination. Wellness, files, messenger and
     * household have no subtitle, and dynamicSubtitle never supplies one for them, so their
     * subtitle stays null.
     */
    private val baseStyles: Map<String, ParityTileStyle> = mapOf(
        "chat" to ParityTileStyle(
            gradient = listOf(Color(0xFF0E4F5F), Color(0xFF083544)),
            icon = Icons.AutoMirrored.Filled.Chat,
            subtitle = "SENTRA",
            destination = HubDestination.Chat,
        ),
        "cameras" to ParityTileStyle(
            gradient = listOf(Color(0xFF312E81), Color(0xFF1E1B4B)),
            icon = Icons.Default.Videocam,
            subtitle = "Živý přenos",
            destination = HubDestination.Cameras,
        ),
        "organizer" to ParityTileStyle(
            gradient = listOf(Color(0xFF134E4A), Color(0xFF0F2F2C)),
            icon = Icons.Default.CalendarMonth,
            subtitle = "Události",
            destination = HubDestination.Organizer,
        ),
        "learning" to ParityTileStyle(
            gradient = listOf(Color(0xFF3D2C5E), Color(0xFF241A38)),
            icon = Icons.Default.School,
            subtitle = "Dataset",
            destination = HubDestination.Learning,
        ),
        "trading" to ParityTileStyle(
            gradient = listOf(Color(0xFF4A2A1E), Color(0xFF2A1810)),
            icon = Icons.Default.ShowChart,
            subtitle = "Signály",
            destination = HubDestination.Trading,
        ),
        "content" to ParityTileStyle(
            gradient = listOf(Color(0xFF5C2D4A), Color(0xFF3A1A2E)),
            icon = Icons.Default.SmartToy,
            subtitle = "Obsah & schválení",
            destination = HubDestination.Content,
        ),
        "wellness" to ParityTileStyle(
            gradient = listOf(Color(0xFF2D4A3E), Color(0xFF1A2E26)),
            icon = Icons.Default.FitnessCenter,
            destination = HubDestination.Wellness,
        ),
        "files" to ParityTileStyle(
            gradient = listOf(Color(0xFF3A3D1E), Color(0xFF222510)),
            icon = Icons.Default.Folder,
            destination = HubDestination.Files,
        ),
        "messenger" to ParityTileStyle(
            gradient = listOf(Color(0xFF1E3A5F), Color(0xFF12243D)),
            icon = Icons.Default.Message,
            destination = HubDestination.Messenger,
        ),
        "poznamky" to ParityTileStyle(
            gradient = listOf(Color(0xFF1F4D3A), Color(0xFF12301F)),
            icon = Icons.Default.Edit,
            subtitle = "Psaní a diktování",
            destination = HubDestination.Poznamky,
        ),
        "household" to ParityTileStyle(
            gradient = listOf(Color(0xFF3B2F4A), Color(0xFF241A2E)),
            icon = Icons.Default.Home,
            destination = HubDestination.Household,
        ),
        // The only way into the Studio tab, which has no fixed tile.
        "studio" to ParityTileStyle(
            gradient = listOf(Color(0xFF4A1E3A), Color(0xFF2A1022)),
            icon = Icons.Default.Movie,
            subtitle = "Projekty a záběry",
            destination = HubDestination.Studio,
        ),
    )

    /**
     * Returns null for any key absent from baseStyles, so a tile key this map does not know gets
     * no style.
     */
    fun resolve(
        tile: ParityHubTile,
        backgroundTasks: List<AdminActiveTask>,
    ): ParityTileStyle? {
        val base = baseStyles[tile.key] ?: return null
        // A subtitle derived from a task takes priority over the fixed one. For example, a running
        // learning task with a detail replaces "Dataset" with that detail.
        val sub = dynamicSubtitle(tile.key, backgroundTasks) ?: base.subtitle
        // copy returns a new style and leaves the shared base entry untouched, so one call's
        // dynamic subtitle does not carry over into later calls.
        return base.copy(subtitle = sub)
    }

    /**
     * The same lookup without task data; it is null for unknown keys.
     */
    fun destination(key: String): HubDestination? = baseStyles[key]?.destination

    // Subtitle taken from a matching running background task, if there is one.
    private fun dynamicSubtitle(key: String, tasks: List<AdminActiveTask>): String? {
        // Only learning and trading are handled. Learning uses the first learning task's detail,
        // or its status if that is null. Trading uses the title of the first trading_bot or
        // trading_cycle task. In every other case, including no matching task, the result is null
        // and resolve keeps the fixed subtitle.
        when (key) {
            "learning" ->
                return tasks.firstOrNull { it.kind == "learning" }?.detail
                    ?: tasks.firstOrNull { it.kind == "learning" }?.status
            "trading" ->
                return tasks.firstOrNull { it.kind == "trading_bot" || it.kind == "trading_cycle" }?.title
        }
        return null
    }
}
