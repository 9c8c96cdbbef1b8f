package cz.pelvimex.ai.ui.poznamky

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cz.pelvimex.ai.data.api.MobileApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The share dialog: it loads the list of people, keeps the chosen ones and offers to share the note.
 */
@Composable
private fun DialogSdileni(
    api: MobileApi,
    poznamka: Poznamka,
    onZavri: () -> Unit,
    onHotovo: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val lide = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // The selection holds ids only, so ticking the same person twice cannot add them twice.
    val vybrani = remember { mutableStateOf<Set<String>>(emptySet()) }
    val chyba = remember { mutableStateOf("") }

    // The Unit key makes the list load once for each time the dialog enters composition.
    LaunchedEffect(Unit) {
        // The try runs inside the IO context, so any exception from loadUsers becomes a failure
        // result, and the state writes happen back on the effect's own context.
        withContext(Dispatchers.IO) { runCatching { loadUsers(api) } }
            .onSuccess { odpoved ->
                lide.value = odpoved.optJSONArray("uzivatele")?.let { arr ->
                    (0 until arr.length()).mapNotNull { s ->
                        val o = arr.optJSONObject(s) ?: return@mapNotNull null
                        // Entries with a blank id are dropped. A blank name falls back to the id,
                        // so every row has a label.
                        val id = o.optString("id")
                        if (id.isBlank()) null
                        else id to o.optString("jmeno").ifBlank { id }
                    }
                } ?: emptyList()
            }
            .onFailure { chyba.value = "Seznam lidí se nenačetl." }
    }

    AlertDialog(
        onDismissRequest = onZavri,
        title = { Text("Sdílet „${poznamka.nazev}“") },
        text = {
            Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                if (chyba.value.isNotBlank()) {
                    Text(chyba.value, color = MaterialTheme.colorScheme.error)
                }
                // An empty list with no error still shows this text, so a successful reply with no
                // users looks the same as loading.
                if (lide.value.isEmpty() && chyba.value.isBlank()) Text("Načítám…")
                lide.value.forEach { (id, jmeno) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = vybrani.value.contains(id),
                            onCheckedChange = { zaskrtli ->
                                vybrani.value = if (zaskrtli) vybrani.value + id else vybrani.value - id
                            },
                        )
                        Text(jmeno)
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(
                    "Úkol pošle poznámku do kalendáře vybraným lidem; sdílení ji jen zpřístupní ke čtení.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        },
        confirmButton = {
            TextButton(
                enabled = vybrani.value.isNotEmpty(),
                onClick = {
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) { sendNote(api, poznamka, vybrani.value) }
                        }.onSuccess { rr ->
                            onHotovo(if (rr.optBoolean("ok")) "Sdíleno (${vybrani.value.size})." else "Sdílení se nepovedlo.")
                        }.onFailure { onHotovo("Sdílení se nepovedlo.") }
                    }
                },
            ) { Text("Sdílet") }
        },
        dismissButton = {
            Row {
                // Like the confirm button, this stays disabled until at least one person is
                // selected.
                TextButton(
                    enabled = vybrani.value.isNotEmpty(),
                    onClick = {
                        // Nejdřív úkol pošle poznámku do kalendáře, pak zapíše sdílení.
                        // Kdyby úkol selhal, nic se nesdílí.
                        scope.launch {
                            runCatching {
                                withContext(Dispatchers.IO) { sendKalendar(api, poznamka, vybrani.value) }
                            }.onSuccess { r ->
                                if (r == null) return@launch
                                if (r.optBoolean("ok")) {
                                    val rr = withContext(Dispatchers.IO) { sendNote(api, poznamka, vybrani.value) }
                                    // The count is read from the selection when the reply arrives,
                                    // not from when the button was pressed.
                                    onHotovo(if (rr.optBoolean("ok")) "Sdíleno (${vybrani.value.size}).\nDo kalendáře: ${r.optString("odeslano")}"
                                             else "Sdílení se nepovedlo.")
                                } else onHotovo("Úkol do kalendáře selhal — nic nesdíleno.")
                            }.onFailure { onHotovo("Úkol do kalendáře selhal — nic nesdíleno.") }
                        }
                    },
                ) { Text("Odeslat") }
                TextButton(onClick = onZavri) { Text("Zavřít") }
            }
        },
    )
}
