/*
 * Shows a row of status badges: one for whether a VPN is the active network transport, and one for
 * the current focus state or active tasks fetched from MobileApi. A LaunchedEffect polls every 20
 * seconds. It reads VPN state from ConnectivityManager, calls the API on the IO dispatcher and
 * writes the results into remembered state that drives the Row. Tapping the VPN badge broadcasts a
 * tunnel up or down request to the WireGuard app, and a long press opens the system VPN settings.
 * API failures become empty strings, so the second badge simply disappears.
 */
package cz.pelvimex.ai.ui.components

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.HiroSuccess
import cz.pelvimex.ai.ui.theme.HiroSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

private const val WG_PACKAGE = "com.wireguard.android"
/**
 * Name of the WireGuard tunnel that the toggle intent addresses through its extra.
 */
private const val WG_TUNEL = "sentra"

/**
 * True only when the active network reports a VPN transport; no active network, missing
 * capabilities or any exception all yield false.
 */
private fun vpnBezi(ctx: Context): Boolean = try {
    val manager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
} catch (e: Exception) {
    false
}

// Asks the WireGuard app to switch the tunnel; opens the system VPN settings if the broadcast cannot be sent.
private fun prepniVpn(ctx: Context, zapnout: Boolean) {
    // Action and extra names are prefixed with the WireGuard package, and setPackage limits
    // delivery to that app.
    val intent = Intent(if (zapnout) "$WG_PACKAGE.action.SET_TUNNEL_UP" else "$WG_PACKAGE.action.SET_TUNNEL_DOWN")
        .setPackage(WG_PACKAGE)
        .putExtra("$WG_PACKAGE.extra.TUNNEL_NAME", WG_TUNEL)
    // odeslano only records whether sendBroadcast threw, so a broadcast the app receives but
    // ignores still counts as sent and the settings fallback is skipped.
    val odeslano = runCatching { ctx.sendBroadcast(intent); true }.getOrDefault(false)
    if (!odeslano) {
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from any Context, and runCatching
        // swallows a failure to open the settings screen.
        runCatching { ctx.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}

private fun otevriVpnNastaveni(ctx: Context) {
    runCatching { ctx.startActivity(Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

@Composable
fun StavoveOdznaky(api: MobileApi, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Read synchronously so the badge is correct on the first frame, before the polling loop runs.
    var vpn by remember { mutableStateOf(vpnBezi(ctx)) }
    var soustredeniPopis by remember { mutableStateOf("") }
    var ukolPopis by remember { mutableStateOf("") }
    // Keyed on Unit, so the loop starts once when the composable enters composition and is
    // cancelled when it leaves, which is what ends the endless while.
    LaunchedEffect(Unit) {
        // Trimmed field value; blank or the literal "null" count as missing.
        fun pole(o: JSONObject?, klic: String): String {
            val hodnota = (o?.optString(klic) ?: "").trim()
            return if (hodnota.isNotBlank() && hodnota != "null") hodnota else ""
        }
        while (true) {
            vpn = vpnBezi(ctx)
            // Any exception or null result leaves stav null, so pole returns "" and the focus
            // label is cleared.
            val stav = withContext(Dispatchers.IO) { runCatching { api.soustredeniStav() }.getOrNull() }?.optJSONObject("stav")
            val druh = pole(stav, "druh")
            soustredeniPopis = if (druh.isBlank()) "" else {
                val popis = pole(stav, "popis")
                // Example: popis "Hluboká práce — do 15:00" becomes "Hluboká práce". Without " —"
                // the whole popis is kept, and an empty popis falls back to druh.
                if (popis.isNotBlank()) popis.substringBefore(" —").trim() else druh
            }
            ukolPopis = withContext(Dispatchers.IO) { runCatching { api.aktivniUkoly() }.getOrNull() } ?: ""
            delay(20_000)
        }
    }
    Row(
        modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // vpn is re-read right after the toggle, but the tunnel may switch later, so the badge may
        // only update at the next 20-second poll.
        Odznak(if (vpn) "VPN zapnutá" else "VPN vypnutá", if (vpn) HiroSuccess else HiroOnSurfaceMuted,
            { prepniVpn(ctx, !vpn); vpn = vpnBezi(ctx) }, { otevriVpnNastaveni(ctx) })
        // Focus takes precedence over tasks; when both are blank, no second badge is shown.
        val label = when { soustredeniPopis.isNotBlank() -> "Soustředění: $soustredeniPopis"; ukolPopis.isNotBlank() -> ukolPopis; else -> "" }
        // weight with fill = false lets the badge shrink to the remaining width so its text can
        // ellipsize, without stretching short labels.
        if (label.isNotBlank()) Odznak(label, HiroAccent, {}, {}, Modifier.weight(1f, fill = false))
        // The zero-width spacer still gets the 8.dp spacedBy gap, which adds trailing space after
        // the last badge.
        Spacer(Modifier.width(0.dp))
    }
}

// A tap runs onClick and a long press onLongClick (the VPN badge opens the system VPN settings).
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Odznak(text: String, color: Color, onClick: () -> Unit = {}, onLongClick: () -> Unit = {}, modifier: Modifier = Modifier) {
    // clip comes before background and clickable so the fill and ripple follow the rounded shape,
    // and padding after clickable keeps it inside the touch area.
    Row(
        modifier.clip(RoundedCornerShape(12.dp)).background(HiroSurface).combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("●", color = color, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.width(6.dp))
        Text(text, color = color, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
