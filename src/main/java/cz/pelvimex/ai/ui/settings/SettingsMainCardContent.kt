package cz.pelvimex.ai.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import cz.pelvimex.ai.data.api.MobileCapabilities
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.Alignment
import cz.pelvimex.ai.ui.theme.HiroSuccess

/** Server address section of the settings card: edit, save and check the API origin. */
@Composable
internal fun ColumnScope.SettingsMainCardContent(
    apiOriginDelegate: MutableState<String>,
    fieldColors: TextFieldColors,
    sessionStore: SessionStore,
    scope: CoroutineScope,
    statusMessageDelegate: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = "Server",
            style = MaterialTheme.typography.titleSmall,
            color = HiroAccent,
        )
        // Every keystroke updates only apiOriginDelegate. The store changes only when the save
        // button is pressed.
        OutlinedTextField(
            value = apiOriginDelegate.value,
            onValueChange = { apiOriginDelegate.value = it },
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            label = { Text("Adresa serveru") },
            placeholder = { Text("https://…") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Uri,
            ),
            colors = fieldColors,
        )
        Button(
            onClick = {
                sessionStore.apiOrigin = apiOriginDelegate.value.trim()
                statusMessageDelegate.value = "Adresa serveru uložena"
            },
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.15f),
                contentColor = HiroAccent,
            ),
            content = { Text("Uložit adresu") },
        )
        Button(
            onClick = {
                scope.launch {
                    // The check receives the store, not the field text, so unsaved edits are not
                    // passed to it. Each tap launches its own coroutine; when several overlap, the
                    // last to finish sets the status.
                    reportConnectionStatus(sessionStore, statusMessageDelegate)
                }
            },
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroOnSurfaceMuted.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            ),
            content = { Text("Ověřit spojení (/health nebo root)") },
        )
    }
}

/** Card with module shortcuts; some buttons appear only when the capability is enabled. */
@Composable
internal fun ColumnScope.SettingsMainCardContent(
    caps: MobileCapabilities,
    onOpenTrading: () -> Unit,
    onOpenContent: () -> Unit,
    onOpenFleet: () -> Unit,
    onOpenMessenger: () -> Unit,
    onOpenLearning: () -> Unit,
    onOpenWellness: () -> Unit,
    onOpenFiles: () -> Unit,
    onOpenPlocha: () -> Unit,
    onOpenUceni: () -> Unit,
    onOpenSoubory: () -> Unit,
    onOpenPoznamky: () -> Unit,
    onOpenCommsLink: () -> Unit,
    onOpenOrganizer: () -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenHousehold: () -> Unit,
    sessionStore: SessionStore,
) {
    // A nested Column gives the card its own 16.dp inner padding and spacing rather than
    // inheriting them from the caller's ColumnScope.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            "Moduly",
            color = HiroAccent,
            style = MaterialTheme.typography.titleSmall
        )
        // Button order here is the on-screen order. A disabled capability removes its button
        // entirely, and the 8.dp spacing then applies only between the buttons still present.
        if (caps.trading) {
            // Every button shares accent content colour. Only the container alpha differs between
            // modules (0.12f to 0.24f), which tells entries apart.
            Button(
                onClick = onOpenTrading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroAccent.copy(alpha = 0.2f),
                    contentColor = HiroAccent,
                )
            ) {
                // The symbol is read from sessionStore while composing, so the label shows the
                // value held at the last composition.
                Text("Trading \u2014 ${sessionStore.tradingSymbol}")
            }
        }
        if (caps.contentEnabled) {
            Button(
                onClick = onOpenContent,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroAccent.copy(alpha = 0.24f),
                    contentColor = HiroAccent,
                )
            ) {
                Text("Obsah (hybrid monitor)")
            }
        }
        if (caps.fleet) {
            Button(
                onClick = onOpenFleet,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroAccent.copy(alpha = 0.16f),
                    contentColor = HiroAccent,
                )
            ) {
                Text("Fleet & sklady")
            }
        }
        if (caps.chat) {
            Button(
                onClick = onOpenMessenger,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroAccent.copy(alpha = 0.22f),
                    contentColor = HiroAccent,
                )
            ) {
                Text("Messenger — P2P & skupiny")
            }
        }
        if (caps.learning) {
            Button(
                onClick = onOpenLearning,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroAccent.copy(alpha = 0.18f),
                    contentColor = HiroAccent,
                )
            ) {
                Text("Učení")
            }
        }
        if (caps.wellness) {
            Button(
                onClick = onOpenWellness,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroAccent.copy(alpha = 0.15f),
                    contentColor = HiroAccent,
                )
            ) {
                Text("Wellness & zdraví")
            }
        }
        // From here to the notes button, entries render whatever caps holds; only the surrounding
        // if blocks depend on capabilities.
        Button(
            onClick = onOpenFiles,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            )
        ) {
            Text("Storage & soubory")
        }
        Button(
            onClick = onOpenPlocha,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            )
        ) {
            Text("Online tabule")
        }
        // Shown even when caps.learning is false, unlike the Učení button above it.
        Button(
            onClick = onOpenUceni,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            )
        ) {
            Text("Učení v detailu")
        }
        Button(
            onClick = onOpenSoubory,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            )
        ) {
            Text("Createry, matky a přehledy v detailu")
        }
        Button(
            onClick = onOpenPoznamky,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            )
        ) {
            // Rendered for every caller; this composable applies no check that matches the label.
            Text("Poznámky z Node (jen programátor)")
        }
        // Gated on caps.chat, the same flag as the Messenger button, so switching chat off hides
        // both entries.
        if (caps.chat) {
            // This entry and the notifications and household entries use the muted surface tint
            // instead of the accent, setting them apart from the module shortcuts.
            Button(
                onClick = onOpenCommsLink,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroOnSurfaceMuted.copy(alpha = 0.12f),
                    contentColor = HiroAccent,
                )
            ) {
                Text("comms-link zprávy")
            }
        }
        if (caps.organizer) {
            Button(
                onClick = onOpenOrganizer,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroAccent.copy(alpha = 0.15f),
                    contentColor = HiroAccent,
                )
            ) {
                Text("Návrhy organizéra")
            }
        }
        // Notifications are always listed, so the card never renders with only its title.
        Button(
            onClick = onOpenNotifications,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroOnSurfaceMuted.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            )
        ) {
            Text("Oznámení")
        }
        if (caps.household) {
            Button(
                onClick = onOpenHousehold,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroOnSurfaceMuted.copy(alpha = 0.12f),
                    contentColor = HiroAccent,
                )
            ) {
                Text("Domácnost")
            }
        }
    }
}

/**
 * The caller owns both MutableState values. This content writes to them but never creates them.
 */
@Composable
internal fun ColumnScope.SettingsMainCardContent(
    onOpenAccount: () -> Unit,
    sessionStore: SessionStore,
    rememberPassword: MutableState<Boolean>,
    statusMessage: MutableState<String>,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Účet",
            color = HiroAccent,
            style = MaterialTheme.typography.titleSmall,
        )
        Button(
            onClick = onOpenAccount,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = HiroAccent.copy(alpha = 0.12f),
                contentColor = HiroAccent,
            ),
        ) {
            Text("Správa účtu a přihlášení")
        }
        // A null username is shown as "not signed in".
        val u = sessionStore.username
        if (u != null) {
            Text(u, style = MaterialTheme.typography.bodyLarge)
        } else {
            Text(
                "Nepřihlášen",
                color = HiroOnSurfaceMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // hasSavedPassword is read twice, once for the text and once for the colour, so both
        // follow the same value.
        Text(
            if (sessionStore.hasSavedPassword) {
                "Heslo je uloženo v zařízení (šifrováno)"
            } else {
                "Heslo není uloženo"
            },
            color = if (sessionStore.hasSavedPassword) HiroSuccess else HiroOnSurfaceMuted,
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the labels take the remaining width, keeping the Switch at the end
            // of the row.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text("Uložit heslo", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Předvyplní přihlášení po odhlášení",
                    color = HiroOnSurfaceMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The local state is set before the store so the switch moves at once. Turning it on
            // only sets the rememberPassword flag, and the status text says the password is kept
            // from the next login. Turning it off goes through setPasswordPersistence(false)
            // instead of the flag, and the status text reports the saved password as removed.
            Switch(
                checked = rememberPassword.value,
                onCheckedChange = { enabled ->
                    rememberPassword.value = enabled
                    if (enabled) {
                        sessionStore.rememberPassword = true
                        statusMessage.value =
                            "Heslo zůstane uloženo po příštím přihlášení"
                    } else {
                        sessionStore.setPasswordPersistence(false)
                        statusMessage.value = "Uložené heslo smazáno"
                    }
                },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = HiroAccent,
                    checkedTrackColor = HiroAccent.copy(alpha = 0.35f),
                ),
            )
        }
        // Shown only while a username or a saved password is present. Clearing also resets
        // rememberPassword so the switch matches the store afterwards.
        if (sessionStore.hasSavedPassword || sessionStore.username != null) {
            Button(
                onClick = {
                    sessionStore.clearSavedCredentials()
                    rememberPassword.value = false
                    statusMessage.value = "Přihlašovací údaje smazány"
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroOnSurfaceMuted.copy(alpha = 0.12f),
                    contentColor = HiroOnSurfaceMuted,
                ),
            ) {
                Text("Smazat uložené přihlášení")
            }
        }
    }
}
