/*
 * Shows and changes whether this Android device is linked to the comms hub. On first composition
 * it fetches the hub and keeps only its linked-device list in local Compose state. The link and
 * unlink buttons hand their server call to a shared local runner, which performs the call on the
 * IO dispatcher and then refetches the hub. A busy flag disables both buttons while a call runs.
 * Failures show as an error message or go to the unauthorized callback.
 */
package cz.pelvimex.ai.ui.messenger

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.CommsDeviceLink
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.parseMessengerHub
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Comms link panel (the messenger hub's "Propojit zařízení"): this device's link into the comms
 * hub, which it can make or undo, and the devices already linked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommsLinkScreen(
    api: MobileApi,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the screen leaves composition, so a
    // pending action and its reload stop with it.
    val scope = rememberCoroutineScope()
    // The same id the device registry and heartbeat use, so the hub sees one device.
    val deviceId = remember { DeviceRegistrar.resolveDeviceId(context, SessionStore(context)) }
    // Manufacturer and model are joined by a space, skipping blank parts; for example "Acme" and
    // "X1" give "Acme X1", and two blank values give "Android".
    val deviceName = remember {
        listOf(Build.MANUFACTURER.orEmpty(), Build.MODEL.orEmpty()).filter { it.isNotBlank() }
            .joinToString(" ").ifBlank { "Android" }
    }
    var devices by remember { mutableStateOf<List<CommsDeviceLink>>(emptyList()) }
    // Starts true because the initial load is launched at once, so the buttons stay disabled until
    // it ends.
    var isBusy by remember { mutableStateOf(true) }
    // Cleared only after an action and its reload both succeed; an unauthorized failure leaves it
    // unchanged.
    var error by remember { mutableStateOf<String?>(null) }

    // Every action ends with a reload, so the list shows what the server now holds.
    fun run(action: () -> Unit) {
        scope.launch {
            isBusy = true
            try {
                // The action and the hub fetch share one IO block, so an action that throws skips
                // the reload and the old list stays.
                devices = withContext(Dispatchers.IO) {
                    action()
                    // No conversations are passed in, since only linkedDevices is read from the
                    // parsed hub.
                    parseMessengerHub(api.commsHub(), emptyList()).linkedDevices
                }
                error = null
            } catch (e: MobileApiException.Unauthorized) {
                // Caught before the general Exception handler, so an expired session goes to the
                // caller and sets no error text.
                onUnauthorized()
            } catch (e: Exception) {
                error = e.message ?: "Propojení se nepodařilo načíst"
            } finally {
                isBusy = false
            }
        }
    }
    // An empty action turns the runner into a plain load; keyed on Unit, it runs once each time
    // the screen enters composition.
    LaunchedEffect(Unit) { run {} }
    // Derived on every recomposition from the server's list; for example, once a reload lists this
    // device id, the card switches to the unlink button.
    val isLinked = devices.any { it.deviceId == deviceId }

    Scaffold(
        modifier = modifier.fillMaxSize(),
        containerColor = hiroBackground,
        topBar = {
            TopAppBar(
                title = { Text("Propojení zařízení") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Zpět") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = hiroBackground),
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item("this-device") {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = hiroSurface),
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(text = "Toto zařízení: $deviceName", style = MaterialTheme.typography.bodyLarge)
                        Text(
                            text = if (isLinked) "Propojeno s hubem" else "Nepropojeno",
                            color = if (isLinked) hiroAccent else hiroOnSurfaceMuted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                        if (isLinked) {
                            OutlinedButton(onClick = { run { api.commsUnlinkDevice(deviceId) } }, enabled = !isBusy) {
                                Text("Odpojit toto zařízení")
                            }
                        } else {
                            // The platform string "android" is sent with the id and name; the
                            // reload that follows decides isLinked.
                            Button(onClick = { run { api.commsLinkDevice(deviceId, deviceName, "android") } }, enabled = !isBusy) {
                                Text("Propojit toto zařízení")
                            }
                        }
                    }
                }
            }
            // The error row sits below this device's card, so the buttons remain reachable after a
            // failed load.
            error?.let { message -> item("error") { ErrorItem(message) } }
            item("devices-header") { SectionTitle("Propojená zařízení (${devices.size})") }
            // Device ids serve as lazy keys and must be unique within the list.
            if (devices.isEmpty()) item("devices-empty") { DevicesEmpty() }
            else items(devices, key = { device -> device.deviceId }) { device -> DeviceCard(device) }
        }
    }
}
