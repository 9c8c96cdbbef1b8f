package cz.pelvimex.ai.network

/** Jedna nalezená Wi‑Fi síť z lokálního skenu. */
data class ScannedWifi(
    val ssid: String,
    val bssid: String?,
    val signalDbm: Int,
    val security: WifiSecurity,
    val capabilities: String
)
