/*
 * Describes one nearby Wi-Fi network: identifiers, signal in dBm, security label, access note and
 * an optional vault password.
 */
package cz.pelvimex.ai.data.api

data class NearbyWifiNetwork(
    val ssid: String,
    val bssid: String?,
    val signalDbm: Int,
    val security: WifiSecurityLabel,
    val accessible: Boolean,
    val accessNote: String,
    val vaultPassword: String?,
)
