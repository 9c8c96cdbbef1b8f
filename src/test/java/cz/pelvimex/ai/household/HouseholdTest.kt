package cz.pelvimex.ai.household

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import cz.pelvimex.ai.network.WifiConnectResult
import cz.pelvimex.ai.network.WifiConnector
import cz.pelvimex.ai.network.WifiScanner
import cz.pelvimex.ai.network.WifiSecurity
import cz.pelvimex.ai.testing.AppTest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@Config(qualifiers = "w411dp-h891dp-xhdpi")
class HouseholdTest : AppTest() {

    private fun wifi(ssid: String, caps: String, level: Int) = ScanResult().apply {
        @Suppress("DEPRECATION")
        SSID = ssid
        BSSID = "02:00:00:00:00:${level.toString().takeLast(2)}"
        capabilities = caps
        this.level = level
    }

    /** Scrolls the screen's list to a text, waiting for it to appear. */
    private fun show(text: String, substring: Boolean = false) {
        compose.waitUntil(15_000) {
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
        }
    }

    /** Job 40: LAN overview and the server's scan, then nearby Wi-Fi against the vault and export. */
    @Test
    fun lanScanReloadsAndNearbyWifiMatchesVaultAndExports() {
        signIn()
        launch("hiroai://household")
        show("Router")
        show("Počasí: Brno · 4 °C")

        clickText("Skenovat síť (LAN)")
        show("Sken hotov", substring = true)
        show("Poslední sken:", substring = true)
        // The reload after the scan lists what the server found.
        show("Tiskárna")

        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val wm = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // A throttled scan gives the cached results at once, as Android does.
        shadowOf(wm).setStartScanSucceeds(false)
        shadowOf(wm).setScanResults(
            listOf(
                wifi("Domov", "[WPA2-PSK-CCMP][ESS]", -45),
                wifi("Kavarna", "[ESS]", -60),
                wifi("Soused", "[WPA2-PSK-CCMP][ESS]", -70),
                wifi("Firma", "[WPA2-EAP-CCMP][ESS]", -80),
            ),
        )
        show("Skenovat Wi\u2011Fi")
        clickText("Skenovat Wi\u2011Fi")
        show("Nalezeno 4 sítí · 2 přístupných")
        show("Heslo ve vaultu — připojení možné")
        show("Heslo ve vaultu chybí")
        show("Enterprise — vyžaduje firemní účet")

        show("Importovat znamé sítě")
        clickText("Importovat znamé sítě")
        show("Exportováno 4 SSID na server (Domácnost)")
        val scans = apiFor().let { it.getJson(it.url("household/wifi-scan")) }.getJSONObject("scans")
        val mine = scans.getJSONArray(scans.keys().next())
        assertEquals(listOf("Domov", "Kavarna", "Soused", "Firma"), (0 until mine.length()).map { mine.getJSONObject(it).getString("ssid") })
    }

    /** A WPA3-only network, which lists no WPA token, still asks for its password. */
    @Test
    fun wpa3OnlyNetworkIsSecured() {
        assertEquals(WifiSecurity.WPA3, WifiScanner.securityFromCapabilities("[RSN-SAE-CCMP][ESS]"))
    }

    /** Android 10+: the network asked for stays requested once it is up, so the link holds. */
    @Test
    fun connectedNetworkStaysRequested() {
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val before = shadowOf(cm).networkCallbacks.toSet()
        runBlocking {
            // Runs up to the wait for the network, by which time the request is registered.
            val result = async(start = CoroutineStart.UNDISPATCHED) {
                WifiConnector.connect(context, "Domov", "heslo-domova", WifiSecurity.WPA2)
            }
            val callback = (shadowOf(cm).networkCallbacks - before).single()
            callback.onAvailable(ShadowNetwork.newInstance(1))
            assertEquals(WifiConnectResult.Success, result.await())
            assertTrue(callback in shadowOf(cm).networkCallbacks)
        }
    }
}
