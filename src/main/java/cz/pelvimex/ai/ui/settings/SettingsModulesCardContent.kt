/*
 * Renders the modules section of the settings screen as a padded vertical list of full-width
 * buttons, each of which only invokes the matching callback the caller passes in. Flags on
 * MobileCapabilities decide which buttons appear: nine buttons depend on eight flags, and six
 * buttons always render. The chat flag gates two buttons, messenger and comms-link. Apart from the
 * flags, the only data read is the trading symbol from SessionStore, which is shown in the trading
 * label.
 */
package cz.pelvimex.ai.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileCapabilities
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted

/** Card with module shortcuts; some buttons appear only when the capability is enabled. */
@Composable
internal fun ColumnScope.SettingsModulesCardContent(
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
    // Its own padding and 8 dp spacing separate the buttons evenly, so hiding one closes the gap
    // instead of leaving a hole.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The section title uses the accent color, so it matches the button text below it.
        Text(
            "Moduly",
            color = HiroAccent,
            style = MaterialTheme.typography.titleSmall
        )
        // Each gated button is emitted only while its flag is true; when the flag is false,
        // nothing is laid out in its slot.
        if (caps.trading) {
            Button(
                onClick = onOpenTrading,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = HiroAccent.copy(alpha = 0.2f),
                    contentColor = HiroAccent,
                )
            ) {
                // The symbol is read from the session store each time this composes, so the label
                // shows whatever value the store holds at that moment.
                Text("Trading \u2014 ${sessionStore.tradingSymbol}")
            }
        }
        // The background tint varies per button only through the alpha on the accent color (0.12
        // to 0.24 across this card), while the text color stays the same accent everywhere.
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
        // The fleet button is gated by its own flag, independent of the trading and content flags
        // above it.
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
        // The chat flag is checked here and again for the comms-link button further down, so
        // turning it off removes both.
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
        // The learning button is gated, while the separate Uceni button below is always shown, so
        // that one stays reachable even when this flag is false.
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
        // The wellness button is the last gated one before the block of buttons that always
        // render.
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
        // Files, Plocha, Uceni, Soubory and Poznamky all render regardless of capabilities and
        // share the same 0.12 accent tint, so they read as one group.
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
            Text("Poznámky z Node (jen programátor)")
        }
        // This button and the notifications and household buttons take their background from the
        // muted surface color rather than the accent, which sets them apart visually while keeping
        // accent text.
        if (caps.chat) {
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
        // The organizer button appears only when its flag is set, and it sits between the
        // chat-gated comms-link button and the notifications button, which always shows.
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
        // The notifications button has no capability check, so it is always present.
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
        // The household button is the last one in the card and appears only when its flag is set;
        // with it hidden, the card ends at notifications.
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
