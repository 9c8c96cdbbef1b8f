/*
 * Draws one file or folder row with an icon, the name, a size or folder label, and a button that
 * opens an action menu. The row talks to its caller only through shared MutableState holders.
 * offerFor holds the name whose menu is open. Picking an action closes the menu and puts the item
 * into renaming or deleting for the caller to handle. name must not be null, because it is
 * force-unwrapped.
 */
package cz.pelvimex.ai.ui.soubory

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun ColumnScope.SouboryCardContent(
    item: JSONObject,
    isFolder: Boolean,
    name: String?,
    offerFor: MutableState<String?>,
    renaming: MutableState<JSONObject?>,
    newName: MutableState<String>,
    deleting: MutableState<JSONObject?>
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // ikona složky, jinak ikona podle typu souboru
        Text(
            text = if (isFolder) "\uD83D\uDCC1" else ikonaSouboru(name!!)
        )
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                text = name!!,
                fontWeight = FontWeight.SemiBold
            )
            // optLong gives 0 when "size" is missing or not a number, so such a file is shown as
            // velikostText(0).
            Text(
                text = if (isFolder) "slo\u017eka" else velikostText(item.optLong("size", 0)),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // tlačítko … otevře nabídku operací se souborem
        TextButton(
            onClick = {
                offerFor.value = if (offerFor.value == name) "" else name
            }
        ) { Text("\u2026") }
        // The menu is open only while offerFor equals this row's name. If several rows share one
        // offerFor, rows with the same name open together.
        DropdownMenu(expanded = offerFor.value == name, onDismissRequest = { offerFor.value = "" }) {
            // The menu is closed before renaming is set, and newName is filled with the current
            // name so the rename field starts with it.
            DropdownMenuItem(
                text = { Text("Přejmenovat") },
                onClick = { offerFor.value = ""; renaming.value = item; newName.value = name!! }
            )
            // Only the item is stored in deleting; the deletion itself is left to whoever watches
            // that state.
            DropdownMenuItem(
                text = { Text("Smazat") },
                onClick = { offerFor.value = ""; deleting.value = item }
            )
        }
    }
}
