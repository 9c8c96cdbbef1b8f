/*
 * Loads a page's blocks from the server into one VisualBuilderState held by the screen. The user
 * can edit the page title and each block's title and body, add blocks of the types the server
 * offers, and remove blocks; the whole page is then posted back. parseVisualPage merges the
 * server's JSON into the current state, and visualPageJson turns a state back into the JSON sent
 * on save. Every edit replaces the state with a copy, so the load and save coroutines read
 * whatever state is current when they finish. The busy flag disables Uložit and shows the progress
 * bar from creation until the load ends, and again while a save runs.
 */
package cz.pelvimex.ai.ui.builder

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.firstNonBlank
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vizuální editor stránky codegen web složky: načte její bloky ze serveru, dovolí je upravit,
 * přidat nebo odebrat a uloží je zpět. Opened by the codegen bar's "Editor" button through
 * DeviceSession.requestOpenVisualBuilder.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun VisualBuilderScreen(
    api: MobileApi,
    initialFolder: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed by initialFolder, so opening another folder starts from fresh state; it begins busy,
    // which keeps Uložit disabled until the first load has finished or failed.
    var state by remember(initialFolder) {
        mutableStateOf(VisualBuilderState(folderPath = initialFolder, busy = true))
    }
    val scope = rememberCoroutineScope()

    LaunchedEffect(initialFolder) {
        state = try {
            // The network call runs on the IO dispatcher, and state is read again after it
            // returns, so the merge starts from any title typed meanwhile, though a title from the
            // server still replaces it.
            val page = withContext(Dispatchers.IO) { api.getVisualPage(initialFolder) }
            parseVisualPage(page, state).copy(busy = false, status = null)
        } catch (ex: Exception) {
            // On failure the loaded state stays as it was and only busy is cleared; an exception
            // without a message shows the fixed Czech fallback text.
            state.copy(busy = false, status = ex.message ?: "Načtení stránky selhalo")
        }
    }

    // Rebuilds the list, changing every block whose id matches and keeping the others and their
    // order; an id that matches nothing leaves the list as it was.
    fun updateBlock(id: String, change: (VisualBlockUi) -> VisualBlockUi) {
        state = state.copy(blocks = state.blocks.map { if (it.id == id) change(it) else it })
    }

    fun save() {
        // One save at a time; the screen stays editable meanwhile.
        if (state.busy) return
        // The request sends this snapshot, so edits made while saving are not included but are not
        // lost either: the result below copies the then-current state, not the snapshot.
        val snapshot = state
        state = state.copy(busy = true, status = "Ukládám…")
        scope.launch {
            state = try {
                val answer = withContext(Dispatchers.IO) {
                    // The target is the snapshot's folderPath, which parseVisualPage may have
                    // replaced with the server's folder_path, so a save can go to a path other
                    // than initialFolder.
                    api.saveVisualPage(snapshot.folderPath, visualPageJson(snapshot))
                }
                // The status prefers the answer's message, then its detail field; when that lookup
                // gives null, it reads Uloženo.
                state.copy(busy = false, status = answer.firstNonBlank("message", "detail") ?: "Uloženo")
            } catch (ex: Exception) {
                state.copy(busy = false, status = ex.message ?: "Uložení selhalo")
            }
        }
    }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = { Text("Vizuální editor") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                    }
                },
                actions = {
                    TextButton(onClick = { save() }, enabled = !state.busy) {
                        Text("Uložit", color = hiroAccent)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = hiroBackground,
                    titleContentColor = MaterialTheme.colorScheme.onBackground,
                ),
            )
        },
        containerColor = hiroBackground,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "header") {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    if (state.busy) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = hiroAccent)
                    }
                    Text(state.folderPath, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
                    state.status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    OutlinedTextField(
                        value = state.title,
                        onValueChange = { state = state.copy(title = it) },
                        label = { Text("Název stránky") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Blocks are keyed by id, so ids must be distinct across the list; Compose rejects
            // duplicate keys in a LazyColumn.
            items(state.blocks, key = { it.id }) { block ->
                Card(colors = CardDefaults.cardColors(containerColor = hiroSurface)) {
                    Column(
                        modifier = Modifier.padding(10.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                block.type,
                                color = hiroAccent,
                                style = MaterialTheme.typography.labelLarge,
                                modifier = Modifier.weight(1f),
                            )
                            // Kotlin's list minus drops only the first element equal to this
                            // block, so if two blocks compare equal, each tap removes one of them.
                            TextButton(onClick = { state = state.copy(blocks = state.blocks - block) }) {
                                Text("Odebrat")
                            }
                        }
                        OutlinedTextField(
                            value = block.title,
                            onValueChange = { v -> updateBlock(block.id) { it.copy(title = v) } },
                            label = { Text("Nadpis") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Unlike the two titles, the body is not singleLine, so it can hold
                        // several lines.
                        OutlinedTextField(
                            value = block.body,
                            onValueChange = { v -> updateBlock(block.id) { it.copy(body = v) } },
                            label = { Text("Text") },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            }
            item(key = "add") {
                Column {
                    Text("Přidat blok", color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One button per offered type; a tap appends a block with only its type
                        // set to the end of the list.
                        state.blockTypes.forEach { type ->
                            TextButton(onClick = { state = state.copy(blocks = state.blocks + VisualBlockUi(type = type)) }) {
                                Text("+ $type")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Reads the server's page into [base]: title, blocks and the offered block types. Missing parts
 * keep the values of [base]; a block without an id gets a fresh one.
 */
internal fun parseVisualPage(json: JSONObject, base: VisualBuilderState): VisualBuilderState {
    // Entries that are not JSON objects are dropped, a missing or blank type becomes text, and
    // optString reads a missing title or body as an empty string.
    val blocks = json.optJSONArray("blocks")?.let { array ->
        (0 until array.length()).mapNotNull { i ->
            val row = array.optJSONObject(i) ?: return@mapNotNull null
            val type = row.firstNonBlank("type") ?: "text"
            // A block without an id is built with VisualBlockUi's default id.
            row.firstNonBlank("id")?.let { id ->
                VisualBlockUi(id = id, type = type, title = row.optString("title"), body = row.optString("body"))
            } ?: VisualBlockUi(type = type, title = row.optString("title"), body = row.optString("body"))
        }
    }
    // Blank type names are dropped before the list is checked for emptiness below.
    val types = json.optJSONArray("block_types")?.let { array ->
        (0 until array.length()).mapNotNull { array.optString(it).takeIf { t -> t.isNotBlank() } }
    }
    // An absent key keeps the value from base, but empty arrays are treated differently:
    // {"blocks": [], "block_types": []} clears all blocks yet keeps base.blockTypes, because only
    // the types go through takeIf isNotEmpty.
    return base.copy(
        folderPath = json.firstNonBlank("folder_path") ?: base.folderPath,
        title = json.firstNonBlank("title") ?: base.title,
        blocks = blocks ?: base.blocks,
        blockTypes = types?.takeIf { it.isNotEmpty() } ?: base.blockTypes,
    )
}

/** The page as the server stores it: title and blocks in their order. */
internal fun visualPageJson(state: VisualBuilderState): JSONObject = JSONObject()
    .put("title", state.title)
    .put(
        "blocks",
        JSONArray(
            state.blocks.map { b ->
                JSONObject().put("id", b.id).put("type", b.type).put("title", b.title).put("body", b.body)
            },
        ),
    )
