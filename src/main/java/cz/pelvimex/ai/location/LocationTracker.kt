/*
 * Reads the device location and uploads it to the mobile API for the logged-in session.
 * syncLocation checks the session flags and calls readCurrentFix. readCurrentFix checks
 * permission, tries a fused-provider fix and otherwise takes the newest cached platform fix. The
 * upload posts the fix with the resolved device id, then stores it in SessionStore. Every read
 * first checks foreground location permission, and any failure ends as null.
 */
package cz.pelvimex.ai.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await

object LocationTracker {
    fun hasPermission(context: Context): Boolean {
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    /**
     * Before Android Q there is no separate background permission, so a foreground grant is
     * treated as enough.
     */
    fun hasBackgroundPermission(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return hasPermission(context)
        }
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    // Tries a fresh fused fix first and falls back to the newest last known location.
    suspend fun readCurrentFix(context: Context): LocationFix? = withContext(Dispatchers.IO) {
        if (!hasPermission(context)) return@withContext null

        // runCatching turns any error from the fused client into null, so the last-known fallback
        // still runs. A timeout or an empty result also falls through to it.
        runCatching { readFusedLocation(context) }.getOrNull()
            ?: readLastKnownLocation(context)
    }

    suspend fun syncLocation(context: Context, sessionStore: SessionStore): LocationFix? {
        // Both login and the user's sync setting are required. Without a fix nothing is posted.
        if (!sessionStore.isLoggedIn || !sessionStore.locationSyncEnabled) return null
        val fix = readCurrentFix(context) ?: return null

        return withContext(Dispatchers.IO) {
            // A failure while resolving the device id or posting yields null. saveLastLocation
            // runs only after the post returns, so a failed upload leaves the stored location
            // unchanged.
            runCatching {
                val deviceId = DeviceRegistrar.resolveDeviceId(context, sessionStore)
                val api = MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
                api.postDeviceLocation(
                    deviceId = deviceId,
                    lat = fix.lat,
                    lon = fix.lon,
                    accuracyM = fix.accuracyM,
                    capturedAt = fix.capturedAt,
                    source = fix.source,
                )
                sessionStore.saveLastLocation(fix)
                fix
            }.getOrNull()
        }
    }

    @SuppressLint("MissingPermission")
    private suspend fun readFusedLocation(context: Context): LocationFix? {
        if (!hasPermission(context)) return null
        val client = LocationServices.getFusedLocationProviderClient(context)
        val cancellationSource = CancellationTokenSource()
        // The fused request is capped at 12 seconds. A timeout, or a null result from the task,
        // returns null so the caller can fall back.
        val location = withTimeoutOrNull(12_000L) {
            client.getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellationSource.token).await()
        } ?: return null
        return location.toFix("android_fused")
    }

    @SuppressLint("MissingPermission")
    private fun readLastKnownLocation(context: Context): LocationFix? {
        if (!hasPermission(context)) return null
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        // Disabled providers are skipped, and providers that throw or have no cached fix drop out.
        // The fix with the latest time wins: for example, a GPS fix at time 1000 loses to a
        // network fix at time 2000.
        return listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { manager.isProviderEnabled(it) }
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.time }
            ?.toFix("android_last_known")
    }

    private fun Location.toFix(source: String): LocationFix {
        return LocationFix(
            lat = latitude,
            lon = longitude,
            accuracyM = if (hasAccuracy()) accuracy else null,
            capturedAt = Instant.ofEpochMilli(time).toString(),
            source = source,
        )
    }
}
