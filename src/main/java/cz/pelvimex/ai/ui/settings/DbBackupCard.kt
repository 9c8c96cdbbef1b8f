/*
 * Renders an admin settings card that lists recent server database backups and starts a new one.
 * Each button launches a coroutine on the caller's scope, runs the MobileApi call on
 * Dispatchers.IO, and writes the result into MutableState holders owned by the caller, which makes
 * the card recompose. Only the create action sets dbBackupBusy, but both buttons are disabled
 * while it is true. dbBackupLines holds backup entries, a placeholder, or an error text.
 */
package cz.pelvimex.ai.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Keeps no state of its own, so the caller must remember the three MutableState values for them to
 * survive recomposition.
 */
@Composable
internal fun ColumnScope.DbBackupCard(
    scope: CoroutineScope,
    api: MobileApi,
    dbBackupBusy: MutableState<Boolean>,
    statusMessage: MutableState<String>,
    dbBackupLines: MutableState<List<String>>,
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Admin · DB záloha", color = hiroAccent, style = MaterialTheme.typography.titleSmall)
        Text(
            "Spustí pg_dump na serveru (vyžaduje admin oprávnění).",
            color = hiroOnSurfaceMuted,
            style = MaterialTheme.typography.labelSmall,
        )
        // Each action replaces this whole list rather than appending to it.
        for (line in dbBackupLines.value) {
            Text(line, color = hiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = {
                    scope.launch {
                        // The placeholder appears at once, and the refresh leaves dbBackupBusy
                        // untouched.
                        dbBackupLines.value = listOf("Načítám seznam záloh…")
                        try {
                            val listJson = withContext(Dispatchers.IO) { api.createBackupListJson() }
                            // A missing or non-array "items" field counts as an empty list, so it
                            // shows the "no backups yet" line instead of an error.
                            val items = listJson.optJSONArray("items") ?: JSONArray()
                            val lines = ArrayList<String>()
                            for (i in 0 until items.length()) {
                                // Non-object entries are skipped, and a missing field becomes an
                                // empty string; for example, {"filename":"a.sql"} gives "a.sql ·
                                // ".
                                val o = items.optJSONObject(i) ?: continue
                                val fn = o.optString("filename", "")
                                val ts = o.optString("created_at", "")
                                lines.add("$fn · $ts")
                            }
                            dbBackupLines.value = if (lines.isEmpty()) {
                                listOf("(žádné zálohy zatím)")
                            } else {
                                // Only the first five entries, in server order, are shown.
                                lines.take(5)
                            }
                        } catch (e: Exception) {
                            dbBackupLines.value = listOf(e.message ?: "Nepodařilo se načíst seznam")
                        }
                    }
                },
                enabled = !dbBackupBusy.value,
            ) {
                Text("Obnovit seznam")
            }
            Button(
                onClick = {
                    scope.launch {
                        // The busy flag disables both buttons and changes this label to "Běží…"
                        // until finally clears it, whether the calls succeed or fail.
                        dbBackupBusy.value = true
                        try {
                            val r = withContext(Dispatchers.IO) { api.createBackupJson() }
                            // Uses a non-blank "detail" first, then "message", then the default
                            // text.
                            statusMessage.value = r.optString("detail").takeIf { it.isNotBlank() }
                                ?: r.optString("message").takeIf { it.isNotBlank() }
                                ?: "Záloha spuštěna"
                            // The list is fetched again only to count its entries. If this call
                            // throws, the error text overwrites the status that was just set.
                            val listJson = withContext(Dispatchers.IO) { api.createBackupListJson() }
                            val items = listJson.optJSONArray("items") ?: JSONArray()
                            dbBackupLines.value = listOf("Záloh: ${items.length()} v seznamu")
                        } catch (e: Exception) {
                            statusMessage.value = e.message ?: "Záloha selhala"
                        } finally {
                            dbBackupBusy.value = false
                        }
                    }
                },
                enabled = !dbBackupBusy.value,
            ) {
                Text(if (dbBackupBusy.value) "Běží…" else "Vytvořit zálohu")
            }
        }
    }
}
