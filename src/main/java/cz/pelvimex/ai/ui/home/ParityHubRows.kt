/*
 * Builds the mobile home hub as Compose rows of tiles. Tiles come either from server JSON via
 * ClientParityParser or from a default list built from device capabilities. chunkParityRows sorts
 * them by order and packs them into rows of at most four span units. Each tile is then drawn as a
 * MetroTile whose look and destination come from ParityHubStyle.resolve. ParityHubRows appends a
 * "poznamky" tile only when none is present, so the fallback list's own "poznamky" entry is never
 * duplicated.
 */
package cz.pelvimex.ai.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.AdminActiveTask
import cz.pelvimex.ai.data.api.MobileCapabilities
import cz.pelvimex.ai.data.parity.ClientParityParser
import cz.pelvimex.ai.data.parity.ParityHubStyle
import cz.pelvimex.ai.data.parity.ParityHubTile
import org.json.JSONObject

/**
 * Mobile home hub: tiles grouped in rows of up to four span units (`tile.span`).
 * A "Poznámky" tile is appended when the tiles don't already contain one.
 */
@Composable
fun ParityHubRows(
    tiles: List<ParityHubTile>,
    backgroundTasks: List<AdminActiveTask>,
    onNavigate: (HubDestination) -> Unit,
    modifier: Modifier = Modifier,
) {
    // An empty list draws nothing at all, not even the appended notes tile.
    if (tiles.isEmpty()) return
    val displayed = if (tiles.any { it.key == "poznamky" }) {
        tiles
    } else {
        // The appended tile takes the highest existing order plus 5, so it sorts last; for orders
        // 0 to 90 it gets 95. It has span 1.
        tiles + ParityHubTile(
            "poznamky",
            "Poznámky",
            "/poznamky",
            "",
            (tiles.maxOfOrNull { it.order } ?: 0) + 5,
            1,
            "done",
        )
    }
    val rows = chunkParityRows(displayed)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        rows.forEach { row ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(96.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { tile ->
                    val style = ParityHubStyle.resolve(tile, backgroundTasks) ?: return@forEach
                    // A blank title falls back to the name of the resolved destination.
                    val title = tile.title.ifBlank { style.destination.name }
                    MetroTile(
                        title = title,
                        onClick = { onNavigate(style.destination) },
                        modifier = Modifier
                            .weight(tile.span.toFloat())
                            .fillMaxSize(),
                        gradient = style.gradient,
                        icon = style.icon,
                        subtitle = style.subtitle,
                    )
                }
            }
        }
    }
}

@Composable
fun ParityHubRowsFallback(
    capabilities: MobileCapabilities,
    backgroundTasks: List<AdminActiveTask>,
    onNavigate: (HubDestination) -> Unit,
) {
    // Default tiles filtered by the device's capabilities.
    val keys = buildList {
        if (capabilities.organizer) add("organizer")
        if (capabilities.trading) add("trading")
        if (capabilities.contentEnabled) add("content")
        if (capabilities.learning) add("learning")
        if (capabilities.chat) add("chat")
        if (capabilities.cameras) add("cameras")
        if (capabilities.household) add("household")
        // The chat capability gates three tiles: chat, messenger and poznamky.
        if (capabilities.chat) add("messenger")
        if (capabilities.wellness) add("wellness")
        if (capabilities.chat) add("poznamky")
        // The files tile is added regardless of capabilities, so the list is never empty.
        add("files")
    }
    // Orders are 0, 10, 20 and so on, so sorting keeps list order; with every span at 1, rows hold
    // four tiles each.
    val defaultTiles = keys.mapIndexed { index, key ->
        ParityHubTile(key, key, "/$key", "", index * 10, 1, "done")
    }
    ParityHubRows(defaultTiles, backgroundTasks, onNavigate)
}

/**
 * Packs tiles greedily in order. Before adding a tile, the current row is closed if the tile would
 * push it past four units. After adding, the row is closed as soon as it reaches four.
 */
fun chunkParityRows(tiles: List<ParityHubTile>): List<List<ParityHubTile>> {
    val sorted = tiles.sortedBy { it.order }
    val rows = mutableListOf<List<ParityHubTile>>()
    var current = mutableListOf<ParityHubTile>()
    var usedSpan = 0
    for (tile in sorted) {
        // Clamping applies only to packing; the tile's weight in ParityHubRows still uses its raw
        // span.
        val span = tile.span.coerceIn(1, 4)
        // For spans 3 then 2: after 3, adding 2 would make 5, so the first row closes and 2 starts
        // the next row.
        if (usedSpan + span > 4 && current.isNotEmpty()) {
            rows.add(current)
            current = mutableListOf()
            usedSpan = 0
        }
        current.add(tile)
        usedSpan += span
        // For spans 2 and 2, the row closes right after the second tile, and the next tile starts
        // fresh at zero.
        if (usedSpan >= 4) {
            rows.add(current)
            current = mutableListOf()
            usedSpan = 0
        }
    }
    // A trailing partial row, such as a single span-1 tile, is still emitted.
    if (current.isNotEmpty()) rows.add(current)
    return rows
}

/**
 * Delegates entirely to ClientParityParser.parseHubTiles.
 */
fun parseParityHubTiles(json: JSONObject): List<ParityHubTile> = ClientParityParser.parseHubTiles(json)
