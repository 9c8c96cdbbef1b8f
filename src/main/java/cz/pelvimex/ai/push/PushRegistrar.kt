/*
 * Registers this device's Firebase push token with the backend and asks the backend to send a test
 * push. Both calls need a logged-in session. Network work runs on the IO dispatcher. Failures come
 * back as a null token or a status message instead of propagating.
 */
package cz.pelvimex.ai.push

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessaging
import cz.pelvimex.ai.BuildConfig
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

object PushRegistrar {
    // Only a placeholder google-services.json is bundled, so FCM stays disabled.
    fun isFcmConfigured(): Boolean = BuildConfig.FCM_CONFIGURED

    /**
     * Picks one of two fixed status texts from the same build flag that isFcmConfigured reads.
     */
    fun fcmStatusHint(): String =
        if (isFcmConfigured()) "FCM připraveno"
        else "Placeholder google-services.json — push nebude fungovat"

    fun hasNotificationPermission(context: Context): Boolean {
        // Before API 33 there is no runtime notification permission, so older devices always count
        // as permitted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    suspend fun syncTokenIfPossible(context: Context, sessionStore: SessionStore): String? {
        // Returns null without contacting Firebase when logged out or when the build flag disables
        // FCM.
        if (!sessionStore.isLoggedIn || !isFcmConfigured()) return null
        return withContext(Dispatchers.IO) {
            // Any exception from Firebase, the device-id lookup or the API call is swallowed and
            // yields null.
            runCatching {
                val token = FirebaseMessaging.getInstance().token.await().trim()
                // A token that is blank after trimming counts as no token, so nothing is sent or
                // stored.
                if (token.isEmpty()) return@runCatching null
                val deviceId = DeviceRegistrar.resolveDeviceId(context, sessionStore)
                // The session token is passed as a lambda rather than a fixed value.
                MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
                    .updatePushToken(deviceId, token)
                // This runs only after updatePushToken returns without throwing, so a failed
                // upload leaves the previous stored token unchanged.
                sessionStore.lastPushToken = token
                token
            }.getOrNull()
        }
    }

    suspend fun requestTestPush(sessionStore: SessionStore): String {
        if (!sessionStore.isLoggedIn) return "Nepřihlášeno"
        return withContext(Dispatchers.IO) {
            // A response without an "ok" field counts as success. If the call throws, its message
            // is shown, or a fallback when the message is blank.
            runCatching {
                val res = MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }.sendTestPush()
                if (res.optBoolean("ok", true)) "Test notifikace odeslána"
                else res.optString("detail", "Test selhal")
            }.getOrElse { it.message?.takeIf(String::isNotBlank) ?: "Test push selhal" }
        }
    }
}
