/*
 * Renders a login form that is seeded from SessionStore, checks that the entered server responds,
 * logs in through MobileApi, and only then writes origin, username, password choice, session token
 * and capabilities back to the store. After that it tries to restore a messenger key backup from
 * the server, then hands control to onLoggedIn. The typed values live in remembered Compose state,
 * and busy and error drive what the bottom of the form shows. Network calls run on Dispatchers.IO
 * inside a coroutine tied to this composition.
 */
package cz.pelvimex.ai.ui.login

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import cz.pelvimex.ai.R
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.crypto.MessengerIdentity
import cz.pelvimex.ai.ui.components.HiroLogoMark
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import cz.pelvimex.ai.ui.theme.hiroError
import cz.pelvimex.ai.ui.theme.hiroOnSurfaceMuted
import cz.pelvimex.ai.ui.theme.hiroSurface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Composable entry point; sessionStore supplies both the initial field values and the place where
 * a successful login is saved.
 */
@Composable
fun LoginScreen(
    sessionStore: SessionStore,
    onLoggedIn: () -> Unit,
) {
    // Read here during composition because CompositionLocals cannot be read inside the click
    // coroutine, which later needs a Context for MessengerIdentity.
    val appContext = LocalContext.current.applicationContext
    // remember reads the store only on first composition, so later store changes do not refresh
    // these fields.
    var origin by remember { mutableStateOf(sessionStore.apiOrigin) }
    var username by remember { mutableStateOf(sessionStore.username ?: "") }
    // The password is prefilled only when rememberPassword is set; a null savedPassword still
    // yields an empty field.
    var password by remember {
        mutableStateOf(
            if (sessionStore.rememberPassword) sessionStore.savedPassword ?: "" else "",
        )
    }
    // The checkbox starts from the stored preference but is persisted only after a successful
    // login.
    var savePassword by remember { mutableStateOf(sessionStore.rememberPassword) }
    var passwordVisible by remember { mutableStateOf(false) }
    // While true the button is replaced by a spinner, so a second submit cannot start during a
    // login.
    var busy by remember { mutableStateOf(false) }
    // null hides the error line; each new attempt clears it before any network call.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val scrollState = rememberScrollState()

    // One color set shared by all three text fields.
    val fieldColors = OutlinedTextFieldDefaults.colors(
        focusedTextColor = MaterialTheme.colorScheme.onBackground,
        unfocusedTextColor = MaterialTheme.colorScheme.onBackground,
        focusedContainerColor = hiroSurface,
        unfocusedContainerColor = hiroSurface,
        cursorColor = hiroAccent,
        focusedBorderColor = hiroAccent.copy(alpha = 0.6f),
        unfocusedBorderColor = hiroOnSurfaceMuted.copy(alpha = 0.3f),
    )

    // System bar insets are applied on the Scaffold, so the inner Column only adds its own
    // spacing.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        containerColor = hiroBackground,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 32.dp),
        ) {
            HiroLogoMark(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                size = 96.dp,
                drawableRes = R.drawable.sentra_logo,
            )
            Spacer(Modifier.height(16.dp))
            Text(
                "SENTRA",
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = hiroAccent,
                style = MaterialTheme.typography.headlineMedium,
            )
            Text(
                "Přihlášení k serveru",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 4.dp),
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                "Na telefonu použijte IP počítače v LAN (ne 127.0.0.1).",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 8.dp),
                color = hiroOnSurfaceMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.height(24.dp))
            // The raw text is kept here; surrounding whitespace is trimmed only when the login
            // runs.
            OutlinedTextField(
                value = origin,
                onValueChange = { origin = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Server URL") },
                placeholder = { Text("http://192.168.1.10:8888") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next,
                ),
                singleLine = true,
                colors = fieldColors,
            )
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Uživatelské jméno") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                singleLine = true,
                colors = fieldColors,
            )
            Spacer(Modifier.height(12.dp))
            // The password is never trimmed, unlike origin and username.
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Heslo") },
                trailingIcon = {
                    IconButton(onClick = { passwordVisible = !passwordVisible }) {
                        Icon(
                            imageVector = if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                            contentDescription = if (passwordVisible) "Skrýt heslo" else "Zobrazit heslo",
                            tint = hiroOnSurfaceMuted,
                        )
                    }
                },
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Password,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    focusManager.clearFocus()
                }),
                singleLine = true,
                colors = fieldColors,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Changing this affects nothing until a login succeeds and it is passed to
                // setPasswordPersistence.
                Checkbox(
                    checked = savePassword,
                    onCheckedChange = { savePassword = it },
                    colors = CheckboxDefaults.colors(
                        checkedColor = hiroAccent,
                        checkmarkColor = hiroBackground,
                    ),
                )
                Text(
                    "Uložit heslo",
                    modifier = Modifier.padding(start = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The spacer and message appear only while error is non-null.
            error?.let { msg ->
                Spacer(Modifier.height(12.dp))
                Text(
                    msg,
                    color = hiroError,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Spacer(Modifier.height(24.dp))
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = hiroAccent,
                )
            } else {
                // The button is enabled only when all three fields are non-blank; a password of
                // only spaces counts as blank, e.g. "   " keeps it disabled.
                Button(
                    onClick = {
                        scope.launch {
                            // busy is set first so the spinner replaces the button before any
                            // suspension point.
                            busy = true
                            error = null
                            focusManager.clearFocus()
                            try {
                                // The lambda reads sessionStore on every call rather than
                                // capturing the current token, so the token saved at the next
                                // steps is used by later calls on this api, such as the key backup
                                // request.
                                val tokenSource = { sessionStore.sessionToken }
                                val api = MobileApi(origin.trim(), tokenSource)
                                // A false health result ends the attempt with a hint about the
                                // URL; the finally block still resets busy.
                                val ok = withContext(Dispatchers.IO) { api.health() }
                                if (!ok) {
                                    error = "Server neodpovídá — zkontrolujte URL a že API běží"
                                    // Returning from the launch block skips login and saving, but
                                    // finally still runs.
                                    return@launch
                                }
                                // Any exception from login, such as bad credentials, goes to the
                                // catch below and nothing is written to the store.
                                val profile = withContext(Dispatchers.IO) {
                                    api.login(username.trim(), password)
                                }
                                // Persisting happens only after login returned a profile, so a
                                // failed attempt leaves the previous origin and username
                                // untouched.
                                sessionStore.apiOrigin = origin.trim()
                                sessionStore.username = username.trim()
                                sessionStore.setPasswordPersistence(savePassword, password)
                                // The token must be stored before the backup request, because that
                                // request gets its token through tokenSource.
                                sessionStore.sessionToken = profile.sessionToken
                                sessionStore.capabilities = profile.capabilities
                                // Messenger klíč ze serveru (pokud existuje); chyby obnovy přihlášení nezastaví
                                runCatching {
                                    // Wrapped in runCatching so a missing backup, network error or
                                    // restore failure is discarded and login still completes.
                                    withContext(Dispatchers.IO) {
                                        val backup = api.getMessengerKeyBackup()
                                        // optBoolean gives false when the key is absent, and
                                        // optString gives an empty string, which the blank check
                                        // then skips.
                                        if (backup.optBoolean("has_backup")) {
                                            val blob = backup.optString("blob")
                                            if (blob.isNotBlank()) {
                                                // The restore is given the same password that was
                                                // just used to log in.
                                                MessengerIdentity(appContext).restoreFromExport(
                                                    blob,
                                                    password,
                                                )
                                            }
                                        }
                                    }
                                }
                                // Reached whenever login succeeded, whether or not the key restore
                                // worked.
                                onLoggedIn()
                            } catch (e: Exception) {
                                // A null exception message falls back to a generic failure text.
                                error = e.message ?: "Přihlášení selhalo"
                            } finally {
                                // Runs on every exit path, including the early health-check
                                // return, so the button comes back.
                                busy = false
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = origin.isNotBlank() && username.isNotBlank() && password.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = hiroAccent,
                        contentColor = hiroBackground,
                    ),
                ) {
                    Text("Přihlásit se")
                }
            }
        }
    }
}
