/*
 * Sends one device-activity record to the server for the signed-in session, running the network
 * work on the IO dispatcher. Nothing is sent when no one is logged in. Errors from resolving the
 * device id or posting are absorbed by runCatching, so the caller never learns whether the record
 * arrived.
 */
package cz.pelvimex.ai.data.device

import android.content.Context
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Odesílá záznamy o aktivitě zařízení na server. */
object ActivityReporter {
    suspend fun log(
        context: Context,
        sessionStore: SessionStore,
        kind: String,
        payload: JSONObject = JSONObject(),
        message: String? = null,
    ) {
        if (!sessionStore.isLoggedIn) return
        withContext(Dispatchers.IO) {
            runCatching {
                val deviceId = DeviceRegistrar.resolveDeviceId(context, sessionStore)
                // A client is built on each call, and it reads the session token through the
                // lambda.
                MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
                    .postDeviceActivity(deviceId, kind, payload, message)
            }
        }
    }
}
