/*
 * Backs a household screen with Compose-observable state: a server-side household overview, a LAN
 * scan run by the server, and a local Wi‑Fi scan that is matched against a server-held Wi‑Fi
 * vault. Each public action launches a coroutine in viewModelScope, moves blocking API or radio
 * work onto Dispatchers.IO, writes its result or error text into these state fields, and reports
 * the outcome through ActivityReporter. A MobileApiException.Unauthorized caught by the overview,
 * LAN scan, Wi‑Fi scan or export action calls onUnauthorized. The Wi‑Fi actions depend on order:
 * scanNearbyWifi fills nearbyWifi, which exportWifiScanToServer sends and whose entries
 * connectToWifi takes as input.
 */
package cz.pelvimex.ai.ui.household

import android.content.Context

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import cz.pelvimex.ai.data.api.HouseholdOverview
import cz.pelvimex.ai.data.api.HouseholdScanResult
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.NearbyWifiNetwork
import cz.pelvimex.ai.data.api.WifiSecurityLabel
import cz.pelvimex.ai.data.api.WifiVaultEntry
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.ActivityReporter
import cz.pelvimex.ai.data.device.DeviceRegistrar
import cz.pelvimex.ai.network.ScannedWifi
import cz.pelvimex.ai.network.WifiConnectResult
import cz.pelvimex.ai.network.WifiConnector
import cz.pelvimex.ai.network.WifiScanner
import cz.pelvimex.ai.network.WifiSecurity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Built through factory below, which passes in the API client, session store, application context
 * and the callback run when the server rejects the session.
 */
class HouseholdViewModel(
    private val api: MobileApi,
    private val sessionStore: SessionStore,
    private val appContext: Context,
    private val onUnauthorized: () -> Unit,
) : ViewModel() {
    /**
     * Null until the first successful load; a failed load sets errorMessage and leaves the
     * previous overview in place.
     */
    var overview by mutableStateOf<HouseholdOverview?>(null)
        private set
    var isLoading by mutableStateOf(false)
        private set
    /**
     * Each busy flag is set at the start of its action and cleared in a finally block, so it drops
     * back to false on both success and failure.
     */
    var isScanningLan by mutableStateOf(false)
        private set
    var isScanningWifi by mutableStateOf(false)
        private set
    var isConnectingWifi by mutableStateOf(false)
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Progress and result text for the server LAN scan, kept apart from errorMessage, which load
     * and scanLanOnServer clear.
     */
    var scanMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Shared by every Wi‑Fi action, so the last action to finish decides what is shown.
     */
    var wifiMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Merged scan result, strongest signal first, with vault passwords attached where an SSID
     * matched.
     */
    var nearbyWifi by mutableStateOf<List<NearbyWifiNetwork>>(emptyList())
        private set
    /**
     * Vault entries from the last Wi‑Fi scan; empty when that fetch failed.
     */
    var wifiVault by mutableStateOf<List<WifiVaultEntry>>(emptyList())
        private set
    var lastLanScan by mutableStateOf<HouseholdScanResult?>(null)
        private set

    fun load() {
        viewModelScope.launch {
            isLoading = true
            errorMessage = null
            try {
                // Assigned only when the call returns, so an exception keeps the old overview.
                overview = withContext(Dispatchers.IO) { api.getHouseholdOverview() }
                ActivityReporter.log(
                    appContext,
                    sessionStore,
                    "household_overview",
                    JSONObject().put("device_count", overview?.deviceCount ?: 0),
                )
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                // Blank exception messages are treated like missing ones here and fall back to the
                // fixed text.
                errorMessage = e.message?.takeIf { it.isNotBlank() } ?: "Domácnost se nepodařilo načíst"
            } finally {
                isLoading = false
            }
        }
    }

    /**
     * Asks the server to scan the network for this device, stores the result, then refreshes the
     * overview so any newly found devices show up.
     */
    fun scanLanOnServer() {
        viewModelScope.launch {
            isScanningLan = true
            scanMessage = "Skenování sítě na serveru…"
            errorMessage = null
            val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
            ActivityReporter.log(
                appContext,
                sessionStore,
                "household_lan_scan",
                JSONObject().put("phase", "client_started"),
                "LAN sken spuštěn z Androidu",
            )
            // A start event is logged before the request so the server-side activity trail also
            // shows scans that later fail.
            try {
                val result = withContext(Dispatchers.IO) {
                    api.postHouseholdNetworkScan(deviceId)
                }
                lastLanScan = result
                // A result with ok false is not an exception: its own message, or the fallback
                // text, becomes the status text, e.g. ok with totalFound 12 and scannedCidrs 2
                // gives a message reporting 12 finds in 2 subnets.
                scanMessage = if (result.ok) {
                    "Sken hotov — ${result.totalFound} nálezů v ${result.scannedCidrs} subnetech"
                } else {
                    result.message ?: "Sken sítě selhal"
                }
                ActivityReporter.log(
                    appContext,
                    sessionStore,
                    "household_lan_scan",
                    JSONObject()
                        .put("phase", "client_completed")
                        .put("ok", result.ok)
                        .put("total_found", result.totalFound)
                        .put("scanned_cidrs", result.scannedCidrs),
                    scanMessage,
                )
                // load launches its own coroutine and is not awaited, so isScanningLan clears
                // before the refreshed overview arrives.
                load()
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                scanMessage = e.message ?: "Sken sítě selhal"
            } finally {
                isScanningLan = false
            }
        }
    }

    /**
     * Scans nearby access points on the device and merges them with the server vault to mark which
     * networks can be joined.
     */
    fun scanNearbyWifi() {
        viewModelScope.launch {
            // Checked before the busy flag is raised, so a missing permission only sets the hint
            // text and never shows the scanning state.
            if (!WifiScanner.hasScanPermission(appContext)) {
                wifiMessage = "Pro sken Wi‑Fi povolte polohu (nebo Nearby Wi‑Fi na Androidu 13+)"
                return@launch
            }
            isScanningWifi = true
            wifiMessage = "Skenování Wi‑Fi v okolí…"
            try {
                val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
                val scanned = withContext(Dispatchers.IO) { WifiScanner.scan(appContext) }
                val vault = withContext(Dispatchers.IO) {
                    // A vault failure of any kind, an unauthorized reply included, becomes an
                    // empty list, so the scan still completes and only open networks come out as
                    // accessible.
                    runCatching { api.getWifiVaultEntries(deviceId) }.getOrDefault(emptyList())
                }
                wifiVault = vault
                nearbyWifi = mergeWifiResults(scanned, vault)
                wifiMessage =
                    "Nalezeno ${nearbyWifi.size} sítí · ${nearbyWifi.count { it.accessible }} přístupných"
                // The SSID list is capped at the first 40 entries, which after the signal sort are
                // the 40 strongest.
                ActivityReporter.log(
                    appContext,
                    sessionStore,
                    "household_wifi_scan",
                    JSONObject()
                        .put("count", nearbyWifi.size)
                        .put("accessible_count", nearbyWifi.count { it.accessible })
                        .put("ssids", JSONArray(nearbyWifi.take(40).map { it.ssid })),
                    wifiMessage,
                )
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                wifiMessage = e.message ?: "Wi‑Fi sken selhal"
            } finally {
                isScanningWifi = false
            }
        }
    }

    /**
     * Sends the current nearbyWifi snapshot to the server; the count shown is the number the API
     * call returns, not the local list size.
     */
    fun exportWifiScanToServer() {
        viewModelScope.launch {
            // Export needs a prior Wi‑Fi scan; with an empty list no request is made.
            if (nearbyWifi.isEmpty()) {
                wifiMessage = "Nejdřív spusťte sken Wi‑Fi"
                return@launch
            }
            try {
                val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
                val count = withContext(Dispatchers.IO) {
                    api.exportHouseholdWifiScan(deviceId, nearbyWifi)
                }
                wifiMessage = "Exportováno $count SSID na server (Domácnost)"
                ActivityReporter.log(
                    appContext,
                    sessionStore,
                    "household_wifi_export",
                    JSONObject()
                        .put("count", count)
                        .put("ssids", JSONArray(nearbyWifi.take(40).map { it.ssid })),
                    wifiMessage,
                )
            } catch (e: Exception) {
                if (e is MobileApiException.Unauthorized) onUnauthorized()
                wifiMessage = e.message ?: "Export SSID selhal"
            }
        }
    }

    /**
     * Tries to join one merged network using the password the vault supplied for it, if any, and
     * turns the connector result into status text and a log entry.
     */
    fun connectToWifi(network: NearbyWifiNetwork) {
        viewModelScope.launch {
            isConnectingWifi = true
            wifiMessage = "Připojování k ${network.ssid}…"
            try {
                // Turns the UI label back into the connector's enum; as an exhaustive when
                // expression it stops compiling if either enum gains a constant.
                val security = when (network.security) {
                    WifiSecurityLabel.OPEN -> WifiSecurity.OPEN
                    WifiSecurityLabel.WPA3 -> WifiSecurity.WPA3
                    WifiSecurityLabel.WPA2 -> WifiSecurity.WPA2
                    WifiSecurityLabel.WPA -> WifiSecurity.WPA
                    WifiSecurityLabel.WEP -> WifiSecurity.WEP
                    WifiSecurityLabel.ENTERPRISE -> WifiSecurity.ENTERPRISE
                    WifiSecurityLabel.UNKNOWN -> WifiSecurity.UNKNOWN
                }
                val result = withContext(Dispatchers.IO) {
                    WifiConnector.connect(
                        appContext,
                        ssid = network.ssid,
                        password = network.vaultPassword,
                        security = security,
                    )
                }
                // The Failed case shows the connector's own message, while the other results get
                // fixed texts.
                wifiMessage = when (result) {
                    WifiConnectResult.Success ->
                        "Připojeno k ${network.ssid} — potvrďte dialog systému pokud se zobrazí"
                    WifiConnectResult.OpenConnected ->
                        "Připojeno k otevřené síti ${network.ssid}"
                    WifiConnectResult.NeedPassword ->
                        "Heslo chybí — uložte Wi‑Fi do trezoru na serveru"
                    WifiConnectResult.EnterpriseUnsupported ->
                        "Enterprise Wi‑Fi nelze připojit automaticky"
                    is WifiConnectResult.Failed -> result.message
                }
                ActivityReporter.log(
                    appContext,
                    sessionStore,
                    "household_wifi_connect",
                    JSONObject()
                        .put("ssid", network.ssid)
                        .put("security", network.security.name)
                        .put("accessible", network.accessible)
                        .put(
                            "result",
                            when (result) {
                                // Both successful outcomes log the same value, although the user
                                // sees different messages for them.
                                WifiConnectResult.Success, WifiConnectResult.OpenConnected -> "success"
                                WifiConnectResult.NeedPassword -> "need_password"
                                WifiConnectResult.EnterpriseUnsupported -> "enterprise_unsupported"
                                is WifiConnectResult.Failed -> "failed"
                            },
                        ),
                    wifiMessage,
                )
            } catch (e: Exception) {
                // Exceptions from the connector only replace the status text with their message or
                // the fallback.
                wifiMessage = e.message ?: "Připojení selhalo"
            } finally {
                isConnectingWifi = false
            }
        }
    }

    /**
     * Joins scan results with vault entries by SSID, ignoring case, and derives an accessibility
     * flag and a note for each network.
     */
    private fun mergeWifiResults(
        scanned: List<ScannedWifi>,
        vault: List<WifiVaultEntry>,
    ): List<NearbyWifiNetwork> {
        // Keyed by lowercased SSID, so vault entries "Home" and "home" collapse to the last one in
        // the list, and a scanned "HOME" matches it.
        val vaultMap = vault.associateBy { it.ssid.lowercase() }
        // The mapped list is then sorted by signalDbm descending, so e.g. -45 dBm comes before -80
        // dBm.
        return scanned.map { wifi ->
            val v = vaultMap[wifi.ssid.lowercase()]
            val security = when (wifi.security) {
                WifiSecurity.OPEN -> WifiSecurityLabel.OPEN
                WifiSecurity.WPA3 -> WifiSecurityLabel.WPA3
                WifiSecurity.WPA2 -> WifiSecurityLabel.WPA2
                WifiSecurity.WPA -> WifiSecurityLabel.WPA
                WifiSecurity.WEP -> WifiSecurityLabel.WEP
                WifiSecurity.ENTERPRISE -> WifiSecurityLabel.ENTERPRISE
                WifiSecurity.UNKNOWN -> WifiSecurityLabel.UNKNOWN
            }
            // Enterprise is never accessible, even with a vault password; open is always
            // accessible; any other type, UNKNOWN included, needs a vault entry with hasPassword
            // true, e.g. WPA2 with such an entry is accessible, without one it is not.
            val accessible = wifi.security != WifiSecurity.ENTERPRISE &&
                (wifi.security == WifiSecurity.OPEN || (v?.hasPassword == true))
            // Branch order matches the accessibility rule: enterprise and open are decided by
            // security type before the vault is consulted.
            val status = when {
                wifi.security == WifiSecurity.ENTERPRISE -> "Enterprise — vyžaduje firemní účet"
                wifi.security == WifiSecurity.OPEN -> "Otevřená síť — bez hesla"
                v?.hasPassword == true -> "Heslo ve vaultu — připojení možné"
                else -> "Heslo ve vaultu chybí"
            }
            NearbyWifiNetwork(
                ssid = wifi.ssid,
                bssid = wifi.bssid,
                signalDbm = wifi.signalDbm,
                security = security,
                accessible = accessible,
                accessNote = status,
                vaultPassword = v?.password,
            )
        }.sortedByDescending { it.signalDbm }
    }

    companion object {
        /**
         * The returned factory captures the four arguments, so each view model it creates shares
         * the same API client, session store, context and callback.
         */
        fun factory(
            api: MobileApi,
            sessionStore: SessionStore,
            appContext: Context,
            onUnauthorized: () -> Unit,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because create ignores modelClass and always builds a
                // HouseholdViewModel.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    HouseholdViewModel(api, sessionStore, appContext, onUnauthorized) as T
            }
    }
}
