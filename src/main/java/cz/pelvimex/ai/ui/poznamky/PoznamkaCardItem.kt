/*
 * Builds the item lambda for a lazy list of note cards. Each card shows the note's title, its
 * folder name with up to the first 16 characters of aktualizovano, its tags in a horizontal row
 * and, when needed, a conflict warning. Tapping a card goes through PoznamkaCardClick, which
 * writes the note into the editor states the caller owns. nabidka is only read here, to count how
 * many offered versions share the card's note id.
 */
package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cz.pelvimex.ai.R

import org.json.JSONObject

fun PoznamkaCardItem(items: List<Poznamka>, vybrana: MutableState<Poznamka?>, nazev: MutableState<String>, text: MutableState<String>, spinavo: MutableState<Boolean>, upravy: MutableState<Boolean>, syrovyDiktat: MutableState<String>, nabidka: MutableState<List<Poznamka>?>): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onClick = remember(item) {
        // Only the note is a key, so replacing one of the MutableState holders themselves keeps
        // the old holders inside the remembered click.
        PoznamkaCardClick(item, vybrana, nazev, text, spinavo, upravy, syrovyDiktat)
    }
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        content = {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                // Long titles are cut to one line ending in an ellipsis.
                Text(text = item.nazev, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Folder, null, Modifier.size(14.dp))
                    Spacer(modifier = Modifier.width(4.dp))
                    // take(16) keeps at most the first 16 characters of aktualizovano; a shorter
                    // value is shown whole, and an empty one leaves only the separator text.
                    Text(item.slozkaNazev +
                            "  ·  synch " + item.aktualizovano.take(16), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The tag row is left out entirely for a note without tags.
                if (item.tagy.isNotEmpty()) {
                    LazyRow(modifier = Modifier.padding(top = 4.dp)) {
                        // Each tag is shown through toString, whatever its element type.
                        items(item.tagy) { tag ->
                            Text(text = tag.toString(), style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // More than one offered version of this card's note means the note is in conflict
                if ((nabidka.value?.count { it.id == item.id } ?: 0) > 1) {
                    // With nabidka null the count falls back to 0; with three offers of which two
                    // carry this id, the count is 2 and the warning shows.
                    Text(stringResource(R.string.notes_has_conflict), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
                }
            }
        })
}

/**
 * Tap on a note card, as on the screen's list row: opens the note read-only, marks it clean and
 * clears the raw dictation of the previous note.
 */
internal class PoznamkaCardClick(
    private val item: Poznamka,
    private val vybrana: MutableState<Poznamka?>,
    private val nazev: MutableState<String>,
    private val text: MutableState<String>,
    private val spinavo: MutableState<Boolean>,
    private val upravy: MutableState<Boolean>,
    private val syrovyDiktat: MutableState<String>,
) : () -> Unit {
    /**
     * nazev and text receive the note's own title and body, so later edits change those states and
     * not item itself.
     */
    override fun invoke() {
        vybrana.value = item
        nazev.value = item.nazev
        text.value = item.text
        spinavo.value = false
        upravy.value = false
        syrovyDiktat.value = ""
    }
}
