package cz.pelvimex.ai.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.HiroSuccess

/**
 * The caller owns both MutableState values. This content writes to them but never creates them.
 */
@Composable
internal fun ColumnScope.SettingsAccountCardContent(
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
        val username = sessionStore.username
        if (username != null) {
            Text(username, style = MaterialTheme.typography.bodyLarge)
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
