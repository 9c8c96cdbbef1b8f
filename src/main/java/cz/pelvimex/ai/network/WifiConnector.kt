package cz.pelvimex.ai.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Připojování k Wi‑Fi na Android 10+ (Q) i na starších (legacy). */
object WifiConnector {

    /** Ověří zabezpečení a heslo, přidá návrh sítě a připojí se podle verze API. */
    suspend fun connect(context: Context, ssid: String, password: String?, security: WifiSecurity): WifiConnectResult {
        if (security == WifiSecurity.ENTERPRISE) return WifiConnectResult.EnterpriseUnsupported
        // Android 10+ connects only WPA2/WPA3 or open networks; a WEP key cannot be passed there.
        if (security == WifiSecurity.WEP && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return WifiConnectResult.Failed("Síť WEP nelze na Androidu 10+ připojit z aplikace — připojte se ručně v nastavení Wi‑Fi")
        }
        // A blank password counts as missing; only open networks may connect without one.
        if (security != WifiSecurity.OPEN && password.isNullOrBlank()) return WifiConnectResult.NeedPassword
        // The suggestion is added before every attempt; below Q it does nothing.
        addSuggestion(context, ssid, password, security)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connectModern(context, ssid, password, security)
        } else {
            connectLegacy(context, ssid, password, security)
        }
    }

    @Suppress("DEPRECATION")
    private fun connectLegacy(context: Context, ssid: String, password: String?, security: WifiSecurity): WifiConnectResult {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val cfg = WifiConfiguration().apply {
            // The legacy API expects the SSID and passphrases wrapped in double quotes; without
            // them the value is read as hex.
            SSID = "\"$ssid\""
            when (security) {
                WifiSecurity.OPEN -> allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                WifiSecurity.WEP -> {
                    wepKeys[0] = "\"${password.orEmpty()}\""
                    wepTxKeyIndex = 0
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                    allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
                }
                else -> { // ostatní zabezpečení přes PSK
                    preSharedKey = "\"${password.orEmpty()}\""
                    allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK)
                }
            }
        }
        val netId = wm.addNetwork(cfg)
        if (netId == -1) return WifiConnectResult.Failed("Nepodařilo se přidat síť")
        // Dropping the current network first lets enableNetwork, whose true flag disables the
        // others, switch to the new one.
        wm.disconnect()
        val enabled = wm.enableNetwork(netId, true)
        val reconnected = wm.reconnect()
        val ok = enabled && reconnected
        // Open networks also report Success here; OpenConnected only comes from the Q+ path.
        return if (ok) WifiConnectResult.Success
        else WifiConnectResult.Failed("Připojení selhalo — zkuste ručně v nastavení Wi‑Fi")
    }

    private suspend fun connectModern(context: Context, ssid: String, password: String?, security: WifiSecurity): WifiConnectResult =
        suspendCancellableCoroutine { cont ->
            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val builder = WifiNetworkSpecifier.Builder().setSsid(ssid)
            when (security) {
                WifiSecurity.OPEN -> Unit
                WifiSecurity.WPA3 -> builder.setWpa3Passphrase(password.orEmpty())
                else -> builder.setWpa2Passphrase(password.orEmpty())
            }
            val specifier = builder.build()
            val request = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier)
                .build()
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // The callback stays registered: unregistering it would release the requested
                    // network and drop the link. The isActive check keeps a later callback or a
                    // cancelled caller from being resumed twice.
                    if (cont.isActive) cont.resume(
                        if (security == WifiSecurity.OPEN) WifiConnectResult.OpenConnected else WifiConnectResult.Success
                    )
                }
                override fun onUnavailable() {
                    cm.unregisterNetworkCallback(this)
                    if (cont.isActive) cont.resume(WifiConnectResult.Failed("Síť nedostupná — potvrďte připojení v systémovém dialogu"))
                }
            }
            // The callback may already be unregistered by onUnavailable, and a second unregister
            // throws, so errors here are swallowed.
            cont.invokeOnCancellation { try { cm.unregisterNetworkCallback(callback) } catch (_: Exception) {} }
            try {
                cm.requestNetwork(request, callback)
            } catch (e: Exception) {
                // If requestNetwork throws, the callback was never registered, so the failure is
                // returned directly.
                cont.resume(WifiConnectResult.Failed(e.message ?: "requestNetwork selhalo"))
            }
        }

    /** Přidá síť do paměti systému, aby se připojila i sama, až dojde v dosahu. */
    private fun addSuggestion(context: Context, ssid: String, password: String?, security: WifiSecurity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        // Otevřené a Enterprise sítě ani sítě bez hesla se nenavrhují.
        if (security == WifiSecurity.OPEN || security == WifiSecurity.ENTERPRISE || password.isNullOrBlank()) return
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val sug = WifiNetworkSuggestion.Builder()
            .setSsid(ssid)
            .setIsAppInteractionRequired(false)
            .apply {
                when (security) {
                    WifiSecurity.WPA3 -> setWpa3Passphrase(password)
                    else -> setWpa2Passphrase(password)
                }
            }
            .build()
        try {
            // A rejected suggestion does not stop the direct connection.
            wm.addNetworkSuggestions(listOf(sug))
        } catch (_: Exception) {
            // i tak se pokračuje v aktivním připojení
        }
    }
}
