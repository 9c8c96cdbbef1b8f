/*
 * Reads Wi-Fi scan results for the app: it checks scan permission, classifies each network's
 * security from its capability string, and runs one scan as a suspending call. scan registers a
 * broadcast receiver, asks the WifiManager to scan, and resumes with the fresh results when the
 * broadcast arrives, or at once with the cached results if the scan request is refused.
 */
package cz.pelvimex.ai.network

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

object WifiScanner {

    /**
     * On API 33 and above, fine location or NEARBY_WIFI_DEVICES is enough; below that, fine or
     * coarse location is accepted.
     */
    fun hasScanPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val nearby = ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) ==
                PackageManager.PERMISSION_GRANTED
            return fine || nearby
        }
        return fine || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
    }

    /**
     * Checks run top to bottom and the first match wins, so order matters: for
     * "[WPA2-PSK-CCMP][ESS]" the WPA3 test fails and WPA2 matches before the broader WPA test,
     * while "[ESS]" alone falls through to OPEN.
     */
    fun securityFromCapabilities(capabilities: String): WifiSecurity {
        val upper = capabilities.uppercase()
        return when {
            upper.contains("EAP") || upper.contains("802.1X") -> WifiSecurity.ENTERPRISE
            upper.contains("WPA3") -> WifiSecurity.WPA3
            upper.contains("WPA2") -> WifiSecurity.WPA2
            upper.contains("WPA") -> WifiSecurity.WPA
            // A WPA3-only network lists just "RSN-SAE", with no WPA token.
            upper.contains("SAE") -> WifiSecurity.WPA3
            upper.contains("WEP") -> WifiSecurity.WEP
            upper.contains("ESS") && !upper.contains("WPA") -> WifiSecurity.OPEN
            else -> WifiSecurity.UNKNOWN
        }
    }

    @Suppress("DEPRECATION")
    suspend fun scan(context: Context): List<ScannedWifi> {
        val app = context.applicationContext
        val wifiManager = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // With Wi-Fi off no scan can run, so an empty list is returned without registering a
        // receiver.
        if (!wifiManager.isWifiEnabled) return emptyList()

        return suspendCancellableCoroutine { continuation ->
            var receiver: BroadcastReceiver? = null

            // Maps results (one entry per SSID, case-insensitive), unregisters the receiver and resumes once.
            fun finish(ctx: Context, results: List<ScanResult>) {
                // distinctBy keeps the first result seen for each SSID, so "Home" and "HOME"
                // collapse into whichever comes first.
                val mapped = results.mapNotNull { it.toScannedWifi() }
                    .distinctBy { it.ssid.lowercase() }
                receiver?.let {
                    try {
                        ctx.unregisterReceiver(it)
                    } catch (_: Exception) {
                    }
                }
                // The isActive check keeps the continuation from being resumed twice, which would
                // throw, or after cancellation.
                if (continuation.isActive) continuation.resume(mapped)
            }

            receiver = object : BroadcastReceiver() {
                override fun onReceive(ctx: Context, intent: Intent) {
                    val results = wifiManager.scanResults ?: emptyList()
                    finish(app, results)
                }
            }

            val filter = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // The receiver is registered before startScan so the results broadcast cannot
                // arrive unseen.
                app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                app.registerReceiver(receiver, filter)
            }

            // On cancellation before results arrive the receiver is removed; the empty catch
            // covers a receiver that finish already unregistered.
            continuation.invokeOnCancellation {
                receiver?.let {
                    try {
                        app.unregisterReceiver(it)
                    } catch (_: Exception) {
                    }
                }
            }

            // When the system refuses a new scan, the last cached results are returned instead,
            // and finish also unregisters the receiver.
            val started = wifiManager.startScan()
            if (!started) {
                val cached = wifiManager.scanResults ?: emptyList()
                finish(app, cached)
            }
        }
    }

    private fun ScanResult.toScannedWifi(): ScannedWifi? {
        // Entries whose SSID is empty after trimming, or equals "<unknown ssid>", become null and
        // are dropped by mapNotNull.
        val ssid = SSID?.trim().orEmpty()
        if (ssid.isEmpty() || ssid == "<unknown ssid>") return null
        val caps = capabilities.orEmpty()
        return ScannedWifi(
            ssid,
            BSSID,
            level,
            securityFromCapabilities(caps),
            caps,
        )
    }
}
