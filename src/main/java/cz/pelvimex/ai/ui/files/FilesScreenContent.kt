/*
 * Renders the files screen from FilesViewModel state as one scrolling list, or as a centred
 * spinner on a first load with no data. The list always opens with the tabs row and hint, plus an
 * error row when one is set. After that, vm.tab picks exactly one branch, hub entries, generated
 * files or device backups, each with an empty placeholder. Row clicks go back to the view model,
 * either directly or through hubEntryClick and generatedFileClick. Only the view model state is
 * read, so recomposition follows its changes.
 */
package cz.pelvimex.ai.ui.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.ui.theme.hiroAccent

/**
 * Wraps the view model so the screen can be called like a composable, as content(padding).
 */
internal class FilesScreenContent(
    private val vm: FilesViewModel,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {

        // The spinner replaces the list only when all three lists are empty, so a reload with
        // existing data keeps the old rows visible under the list.
        if (vm.isLoading && vm.files.isEmpty() && vm.hubEntries.isEmpty() &&
            vm.localBackups.isEmpty()
        ) {
            Box(
                modifier = Modifier.fillMaxSize().padding(padding),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = hiroAccent)
            }
            return
        }

        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "tabs") { FilesTabs(viewModel = vm) }

            // The error row is added only while errorMessage is non-null.
            vm.errorMessage?.let { err ->
                item(key = "err") {
                    FilesErrorItem(err = err)
                }
            }

            item(key = "hint") {
                FilesHintItem(vm = vm)
            }

            when (vm.tab) {
                FilesTab.Hub -> {
                    // The root picker appears only when there is a choice, meaning two or more
                    // roots.
                    if (vm.hubRoots.size > 1) {
                        item(key = "hub_roots") { HubRootsItem(vm = vm) }
                    }
                    if (vm.hubPath.isNotBlank()) {
                        item(key = "hub_up") { HubUpItem(vm = vm) }
                    }
                    // The placeholder is held back while loading, so an empty list does not flash
                    // "empty" before results arrive.
                    if (vm.hubEntries.isEmpty() && !vm.isLoading) {
                        item(key = "hub_empty") { HubEmptyItem() }
                    }
                    // The separator keeps keys apart, so path "a" with name "bc" gives "a|bc" and
                    // path "ab" with name "c" gives "ab|c".
                    items(
                        items = vm.hubEntries,
                        key = { it.path + "|" + it.name },
                    ) { entry ->
                        HubEntryCard(
                            entry = entry,
                            onClick = remember(vm, entry) { hubEntryClick(vm, entry) },
                        )
                    }
                }

                FilesTab.Generated -> {
                    if (vm.files.isEmpty() && !vm.isLoading) {
                        item(key = "empty") { GeneratedEmptyItem() }
                    }
                    items(
                        items = vm.files,
                        key = { it.id },
                    ) { file ->
                        FileCard(
                            file = file,
                            onClick = remember(vm, file) { generatedFileClick(vm, file) },
                        )
                    }
                }

                FilesTab.Device -> {
                    if (vm.localBackups.isEmpty() && !vm.isLoading) {
                        item(key = "empty-local") { LocalEmptyItem() }
                    }
                    // Backups are keyed by their URI string, so a row keeps its identity when the
                    // list is reordered.
                    items(
                        items = vm.localBackups,
                        key = { it.uri.toString() },
                    ) { entry ->
                        LocalBackupCard(entry = entry, onClick = { vm.openLocalBackup(entry) })
                    }
                }
            }
        }
    }
}
