package cz.pelvimex.ai.ui.files

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.GeneratedFileEntry
import cz.pelvimex.ai.data.api.HubFileEntry
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted

// The rows of FilesScreenContent: the tab switch, the hint above each tab's list and the empty
// placeholders.

/** Selecting a tab loads its list, so each tab fetches only when it is opened. */
@Composable
internal fun FilesTabs(viewModel: FilesViewModel) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        FilesTab.entries.forEach { tab ->
            FilterChip(
                selected = viewModel.tab == tab,
                onClick = { viewModel.selectTab(tab) },
                label = { Text(filesTabLabel(tab)) },
            )
        }
    }
}

private fun filesTabLabel(tab: FilesTab): String = when (tab) {
    FilesTab.Hub -> "Hub"
    FilesTab.Generated -> "Vygenerované"
    FilesTab.Device -> "Zařízení"
}

@Composable
internal fun FilesErrorItem(err: String) {
    Text(err, color = hiroError, modifier = Modifier.padding(horizontal = 4.dp))
}

/**
 * The heading of the current tab: where its files live (the hub breadcrumb for Hub, the device
 * folder for Device).
 */
@Composable
internal fun FilesHintItem(vm: FilesViewModel) {
    Column {
        when (vm.tab) {
            FilesTab.Hub -> {
                Text(
                    text = "Hub · ${vm.hubBreadcrumb}",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                )
                Text(
                    text = "Adresáře a ne-text soubory (např. Hiro/…, my/…). Text a conversations na kartě Vygenerované.",
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
            FilesTab.Generated -> {
                Text(
                    text = "Soubory v hubu · new_hiro/conversations",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                )
            }
            FilesTab.Device -> {
                Text(
                    text = "Záloha na zařízení · ${vm.localFolderLabel}",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
                )
                Text(
                    text = "Stejná složka jako záloha AI paměti hustého hubu (žádný skrytý jiný adresář). Kopie přes plugin hiro_obsidian_sync.",
                    color = hiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        }
    }
}

/** One chip per root; the chosen one is selected, and picking another starts at its top. */
@Composable
internal fun HubRootsItem(vm: FilesViewModel) {
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        vm.hubRoots.forEach { root ->
            FilterChip(
                selected = vm.hubRootKey == root.key,
                onClick = { vm.openHubRoot(root.key) },
                label = { Text(root.label) },
            )
        }
    }
}

@Composable
internal fun HubUpItem(vm: FilesViewModel) {
    TextButton(onClick = vm::hubNavigateUp) { Text("↑ Nahoru") }
}

@Composable
internal fun HubEmptyItem() {
    Text("Složka je prázdná.", color = hiroOnSurfaceMuted, modifier = Modifier.padding(4.dp))
}

/** Folders open in the list, files open their preview (FilesViewModel.openHubEntry). */
internal fun hubEntryClick(vm: FilesViewModel, entry: HubFileEntry): () -> Unit = { vm.openHubEntry(entry) }

@Composable
internal fun GeneratedEmptyItem() {
    Text("Zatím žádné vygenerované soubory.", color = hiroOnSurfaceMuted, modifier = Modifier.padding(4.dp))
}

internal fun generatedFileClick(vm: FilesViewModel, file: GeneratedFileEntry): () -> Unit = { vm.openDetail(file.id) }

@Composable
internal fun LocalEmptyItem() {
    Text(
        "Na zařízení zatím není žádná záloha zpráv. Zálohu spustíte v Synchronizaci.",
        color = hiroOnSurfaceMuted,
        modifier = Modifier.padding(4.dp),
    )
}
