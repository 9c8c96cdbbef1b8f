/*
 * Loads the user's server profile once when the screen enters composition and shows it read-only
 * below the local login details. Three remembered states (profile, error, loading) are written by
 * the LaunchedEffect and read by the Scaffold body. The login card reads sessionStore directly and
 * is always shown, while the profile card appears only after a successful load. AccountRow lays
 * out each label and value pair.
 */
package cz.pelvimex.ai.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import cz.pelvimex.ai.data.api.ServerSettingsProfile
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.ui.theme.HiroAccent
import cz.pelvimex.ai.ui.theme.HiroBackground
import cz.pelvimex.ai.ui.theme.HiroError
import cz.pelvimex.ai.ui.theme.HiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.HiroSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Správa účtu": the signed-in user and the profile the server keeps for them (name, e-mail,
 * language, assistant, memory). Read only; the saved login is managed on the main settings card.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsAccountScreen(
    api: MobileApi,
    sessionStore: SessionStore,
    onUnauthorized: () -> Unit,
    onBack: () -> Unit,
) {
    var profile by remember { mutableStateOf<ServerSettingsProfile?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner shows from the first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    // Keyed on Unit, so the load runs once while the screen stays in composition and is not
    // repeated on recomposition.
    LaunchedEffect(Unit) {
        try {
            // The network call runs on the IO dispatcher. Profile is assigned only when the call
            // returns, so a failure leaves it null and the profile card hidden.
            profile = withContext(Dispatchers.IO) { api.getServerSettings() }
        } catch (e: Exception) {
            // The unauthorized callback runs first, but the error text below is still set, so the
            // message also shows if the screen stays open.
            if (e is MobileApiException.Unauthorized) onUnauthorized()
            // A null or blank exception message falls back to the generic text. For example, a
            // message of " " shows "Profil se nepodařilo načíst".
            error = e.message?.takeIf { it.isNotBlank() } ?: "Profil se nepodařilo načíst"
        } finally {
            // Cleared in finally so the spinner stops after both success and failure.
            loading = false
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Správa účtu", style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zpět")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = HiroBackground),
            )
        },
        containerColor = HiroBackground,
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = HiroSurface),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("Přihlášení", color = HiroAccent, style = MaterialTheme.typography.titleSmall)
                    Text(sessionStore.username ?: "Nepřihlášen", style = MaterialTheme.typography.bodyLarge)
                    Text(sessionStore.apiOrigin, color = HiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
            // Spinner, error and profile card are drawn independently. One load sets either
            // profile or error, so the two do not appear together.
            if (loading) CircularProgressIndicator(color = HiroAccent)
            error?.let { Text(it, color = HiroError) }
            profile?.let { p ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = HiroSurface),
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Profil na serveru", color = HiroAccent, style = MaterialTheme.typography.titleSmall)
                        // Fields the server leaves out show a dash, so every row keeps its place.
                        AccountRow("Jméno", p.displayName)
                        AccountRow("E-mail", p.email)
                        AccountRow("Jazyk", p.locale)
                        AccountRow("Asistent", p.assistantName)
                        // Memory is shown as one of two words, never as a dash.
                        AccountRow("Paměť asistenta", if (p.memoryEnabled) "zapnuta" else "vypnuta")
                    }
                }
            }
        }
    }
}

@Composable
private fun AccountRow(label: String, value: String?) {
    Column {
        Text(label, color = HiroOnSurfaceMuted, style = MaterialTheme.typography.labelSmall)
        // Only null becomes the dash. An empty string is passed to Text unchanged and shows as an
        // empty line under the label.
        Text(value ?: "—", style = MaterialTheme.typography.bodyMedium)
    }
}
