/*
 * Handles Firebase Cloud Messaging events: a refreshed token is sent to the server for the
 * logged-in device, and each incoming message becomes a local notification. onMessageReceived
 * picks a title and body, builds an app deep link from the data fields, wraps it in a
 * PendingIntent for MainActivity, chooses a channel and posts the notification. Incoming calls get
 * high priority, a full-screen intent and an ongoing notification.
 */
package cz.pelvimex.ai.push

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import cz.pelvimex.ai.MainActivity
import cz.pelvimex.ai.R
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class HiroFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * SupervisorJob keeps one failed token upload from cancelling later launches in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val appContext = applicationContext
        val sessionStore = SessionStore(appContext)
        // Without a session there is nothing to attach the token to, so it is not uploaded.
        if (!sessionStore.isLoggedIn) return
        scope.launch {
            // runCatching swallows network or registration errors, so lastPushToken is stored only
            // after updatePushToken returns without throwing.
            runCatching {
                val deviceId = DeviceRegistrar.resolveDeviceId(appContext, sessionStore)
                MobileApi(sessionStore.apiOrigin) { sessionStore.sessionToken }
                    .updatePushToken(deviceId, token.trim())
                sessionStore.lastPushToken = token.trim()
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        val title = message.notification?.title ?: message.data["title"] ?: "SENTRA"
        val body = message.notification?.body ?: message.data["body"] ?: message.data["message"].orEmpty()
        // A message is dropped only when it has no body and no title beyond the default; a titled
        // message with an empty body is still shown.
        if (body.isBlank() && title == "SENTRA") {
            return
        }
        val threadId = message.data["thread_id"]?.trim().orEmpty()
        val cameraId = message.data["camera_id"]?.trim().orEmpty()
        val actionType = message.data["action_type"]?.trim().orEmpty()
        val deepUrl = message.data["preview_url"]?.trim().orEmpty()
        val route = message.data["route"]?.trim().orEmpty()
        val source = message.data["source"]?.trim().orEmpty()
        val isIncomingCall = source == "call"

        val uri = when {
            isIncomingCall -> Uri.parse("hiroai://messenger")
            actionType == "codegen_job_done" && threadId.isNotEmpty() ->
                Uri.parse("hiroai://chat?thread_id=${Uri.encode(threadId)}")
            route.contains("trading", true) || actionType.contains("trading", true) ->
                Uri.parse("hiroai://trading")
            route.contains("content", true) || actionType.contains("content", true) ->
                Uri.parse("hiroai://content")
            route.contains("wellness", true) ->
                Uri.parse("hiroai://wellness")
            route.contains("learning", true) ->
                Uri.parse("hiroai://learning")
            route.contains("notification", true) ->
                Uri.parse("hiroai://notifications")
            route.contains("organizer", true) ->
                Uri.parse("hiroai://organizer")
            route.contains("fleet", true) ->
                Uri.parse("hiroai://fleet")
            route.contains("sync", true) ->
                Uri.parse("hiroai://sync")
            threadId.isNotEmpty() -> Uri.parse("hiroai://chat?thread_id=${Uri.encode(threadId)}")
            cameraId.isNotEmpty() -> Uri.parse("hiroai://cameras?camera_id=${Uri.encode(cameraId)}")
            // preview_url is used as given, only after all the app's own routes have been tried.
            deepUrl.isNotEmpty() -> Uri.parse(deepUrl)
            else -> Uri.parse("hiroai://chat")
        }

        val openIntent = Intent(this, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = uri
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        // The request code comes from the link itself, so notifications with different links keep
        // their own PendingIntent; only notifications with the same link share one, which
        // FLAG_UPDATE_CURRENT overwrites.
        val pendingIntent = PendingIntent.getActivity(
            this,
            uri.toString().hashCode(),
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The trading test repeats the one used for the link, so a trading message opens the
        // trading screen and posts on the trading channel.
        val channelId = when {
            isIncomingCall -> HiroNotificationChannels.CALLS
            route.contains("trading", true) || actionType.contains("trading", true) ->
                HiroNotificationChannels.TRADING
            else -> HiroNotificationChannels.CHAT
        }
        // Channels are ensured before every post, since a notification on a channel that does not
        // exist is not shown.
        HiroNotificationChannels.ensureCreated(this)
        val priority = if (isIncomingCall) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT
        val notification = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(priority)
            .apply {
                if (isIncomingCall) {
                    setCategory(NotificationCompat.CATEGORY_CALL)
                    setFullScreenIntent(pendingIntent, true)
                    setOngoing(true)
                }
            }
            .build()

        // The id is the current time truncated to Int, so each notification usually gets its own
        // id rather than replacing the previous one.
        NotificationManagerCompat.from(this).notify(System.currentTimeMillis().toInt(), notification)
    }
}
