/*
 * Chooses at the app root between a spinner, the main shell and the login screen, and runs the
 * side work a session needs. While a stored session exists, the launched effect checks it with the
 * server through MobileApi.me and clears it on any failure. On success it registers the device,
 * sends a heartbeat, asks for notification and location access and applies the location schedule.
 * The loggedIn and validating flags are shared by the effects and the UI, and changing loggedIn
 * restarts both effects. A lifecycle observer, present only while logged in, repeats the
 * heartbeat, push token and location sync on each app start.
 */
package cz.pelvimex.ai.ui

import android.content.Context
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import cz.pelvimex.ai.location.LocationSyncScheduler
import cz.pelvimex.ai.location.LocationTracker
import cz.pelvimex.ai.navigation.DeepLinkState
import cz.pelvimex.ai.push.HivoxSluzba
import cz.pelvimex.ai.push.PushRegistrar
import cz.pelvimex.ai.sync.SyncActivityTracker
import cz.pelvimex.ai.ui.login.LoginScreen
import cz.pelvimex.ai.ui.theme.hiroAccent
import cz.pelvimex.ai.ui.theme.hiroBackground
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun HiroApp(sessionStore: SessionStore) {
    // Both flags start from the stored session, so a returning user sees the spinner instead of
    // the login screen until the server check finishes.
    var loggedIn by remember { mutableStateOf(sessionStore.isLoggedIn) }
    var validating by remember { mutableStateOf(sessionStore.isLoggedIn) }
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current.applicationContext
    val lifecycleOwner = LocalLifecycleOwner.current
    // Because of remember, the pending deep link is read only once. A link naming one of the four
    // listed tabs picks the start tab, and any other value or no pending link falls back to Home.
    val initialTab =
        remember {
            when (DeepLinkState.pending.value?.tab) {
                MainTab.Chat -> MainTab.Chat
                MainTab.Cameras -> MainTab.Cameras
                MainTab.Trading -> MainTab.Trading
                MainTab.Settings -> MainTab.Settings
                else -> MainTab.Home
            }
        }

    // The push token is synced only on a grant while still logged in. A denial does nothing
    // further.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted && loggedIn) {
            coroutineScope.launch {
                PushRegistrar.syncTokenIfPossible(context, sessionStore)
            }
        }
    }

    val locationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result.values.any { it }
        if (granted && loggedIn) {
            coroutineScope.launch {
                LocationTracker.syncLocation(context, sessionStore)
            }
        }
    }

    // Asks for location access, or syncs the location right away when it is already granted.
    fun requestLocationPermissionIfNeeded() {
        if (!LocationTracker.hasPermission(context)) {
            locationPermissionLauncher.launch(
                arrayOf(
                    android.Manifest.permission.ACCESS_FINE_LOCATION,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        } else if (loggedIn) {
            coroutineScope.launch {
                LocationTracker.syncLocation(context, sessionStore)
            }
        }
    }

    // This is keyed on loggedIn, so the observer is removed on logout and a new one is added on
    // the next login. The logged-out branch adds nothing and so disposes nothing.
    DisposableEffect(loggedIn, lifecycleOwner) {
        if (!loggedIn) {
            onDispose { }
        } else {
            // A newly added observer is brought up to the current lifecycle state, so ON_START can
            // fire right after login as well as on each return to the foreground.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) {
                    coroutineScope.launch {
                        DeviceRegistrar.heartbeat(
                            context,
                            sessionStore,
                            DeviceRegistrar.routeForTab(MainTab.Home),
                            "app_resume",
                        )
                        PushRegistrar.syncTokenIfPossible(context, sessionStore)
                        LocationTracker.syncLocation(context, sessionStore)
                    }
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose {
                lifecycleOwner.lifecycle.removeObserver(observer)
            }
        }
    }

    // The effect runs again whenever loggedIn changes, including when the login screen sets it to
    // true, so a fresh login is also checked with the server before the shell shows.
    LaunchedEffect(loggedIn) {
        if (!loggedIn) {
            validating = false
            return@LaunchedEffect
        }
        validating = true
        // The token is given as a lambda that reads the store each time it is called, not as a
        // fixed value.
        val api = MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
        val alive = try {
            val profile = withContext(Dispatchers.IO) { api.me() }
            sessionStore.capabilities = profile.capabilities
            true
        } catch (e: Exception) {
            sessionStore.clearSession()
            false
        }
        if (!alive) {
            loggedIn = false
            validating = false
            return@LaunchedEffect
        }
        DeviceRegistrar.registerIfLoggedIn(context, sessionStore)
        DeviceRegistrar.heartbeat(
            context,
            sessionStore,
            DeviceRegistrar.routeForTab(MainTab.Home),
            "login",
        )
        // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU on, so older versions sync
        // the token directly. When the dialog is shown, the sync waits for the launcher callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !PushRegistrar.hasNotificationPermission(context)
        ) {
            notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } else {
            PushRegistrar.syncTokenIfPossible(context, sessionStore)
        }
        requestLocationPermissionIfNeeded()
        LocationSyncScheduler.applyFromSession(context, sessionStore)
        // loggedIn is already true here, so setting it does not restart the effect. Clearing
        // validating then replaces the spinner with the shell.
        loggedIn = true
        validating = false
    }
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = hiroBackground,
    ) {
        // validating is tested first, so the spinner takes priority over both the shell and the
        // login screen.
        when {
            validating -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = hiroAccent)
                }
            }
            loggedIn -> {
                MainShell(
                    sessionStore,
                    {
                        // The token is taken before clearSession below removes it, so the server
                        // still learns which session ends; a failed logout call is only dropped.
                        val token = sessionStore.sessionToken
                        coroutineScope.launch(Dispatchers.IO) {
                            runCatching { MobileApi(sessionStore.apiOrigin) { token }.logout() }
                        }
                        LocationSyncScheduler.cancel(context)
                        // A blank token stops the messenger service, which would otherwise come
                        // back with the old session.
                        HivoxSluzba.spust(context, "", "")
                        SyncActivityTracker.clear()
                        SyncActivityTracker.clearResults()
                        sessionStore.clearSession()
                        // Flipping loggedIn disposes the lifecycle observer. It also reruns the
                        // launched effect, which then only resets validating.
                        loggedIn = false
                    },
                    initialTab,
                )
            }
            else -> {
                // LoginScreen gets the store and reports success only by setting loggedIn. The
                // launched effect then checks that session with the server.
                LoginScreen(
                    sessionStore,
                    { loggedIn = true },
                )
            }
        }
    }
}
