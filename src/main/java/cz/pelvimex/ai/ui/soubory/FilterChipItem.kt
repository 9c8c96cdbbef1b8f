/*
 * Renders one lazy-list filter chip per root pair, labelled with the pair's second value and
 * selected when the shared root key equals its first.
 */
package cz.pelvimex.ai.ui.soubory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class FilterChipItem(
    private val items: List<Pair<String, String>>,
    private val korenKlic: MutableState<String>,
    private val cesta: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content(i: Int) {
        val koren = items[i]; val label = koren.first; val popis = koren.second; val vybrane = korenKlic.value == label
        // Choosing a root also clears the shared path, so browsing restarts at that root's top.
        val onClick = remember(label) { { korenKlic.value = label; cesta.value = "" } }
        FilterChip(selected = vybrane, onClick = onClick, label = { Text(popis) })
    }
}
