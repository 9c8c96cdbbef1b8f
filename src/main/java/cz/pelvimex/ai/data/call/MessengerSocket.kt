package cz.pelvimex.ai.data.call

import android.os.Handler
import android.os.Looper
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.api.MobileApiException
import org.json.JSONArray

/**
 * Live connection for messenger events: a long poll of the server's event feed
 * ([MobileApi.messengerEvents]) on its own thread, open from construction until [close]. The first
 * poll starts at the server's present
 * (it replays only calls still ringing for this user), later polls ask for what came after the
 * cursor. Events are handed to the callbacks on the main thread, and none after [close].
 *
 * - [onIncomingCall]: a call to this user rings (conversation, call id, "audio"/"video", caller).
 * - [onCallEnded]: a call left the ringing/active states (ended, rejected, canceled, missed).
 * - [onMessage]: a new message in a conversation of this user, from someone else.
 */
class MessengerSocket(
    private val api: MobileApi,
    private val onIncomingCall: (conversationId: String, callId: String, kind: String, peerLabel: String) -> Unit = { _, _, _, _ -> },
    private val onCallEnded: (conversationId: String, callId: String, state: String) -> Unit = { _, _, _ -> },
    private val onMessage: (conversationId: String, senderName: String, messageType: String) -> Unit = { _, _, _ -> },
) {
    @Volatile private var open = true
    private val main = Handler(Looper.getMainLooper())
    private var thread: Thread? = Thread({ listen() }, "messenger-socket").apply {
        isDaemon = true
        start()
    }

    private fun listen() {
        var cursor: Int? = null
        while (open) {
            try {
                val res = api.messengerEvents(cursor, WAIT_SECONDS)
                cursor = res.optInt("cursor", cursor ?: 0)
                deliver(res.optJSONArray("events"))
            } catch (_: MobileApiException.Unauthorized) {
                // The session is gone; a new login starts a new socket.
                open = false
            } catch (_: Exception) {
                // Server unreachable or a bad reply: try again after a pause.
                try {
                    Thread.sleep(RETRY_MS)
                } catch (_: InterruptedException) {
                    return
                }
            }
        }
    }

    private fun deliver(events: JSONArray?) {
        for (i in 0 until (events?.length() ?: 0)) {
            val event = events?.optJSONObject(i) ?: continue
            val conversationId = event.optString("conversation_id")
            main.post {
                if (!open) return@post
                when (event.optString("type")) {
                    "call" -> onIncomingCall(conversationId, event.optString("call_id"), event.optString("kind", "audio"), event.optString("peer_label"))
                    "call_state" -> onCallEnded(conversationId, event.optString("call_id"), event.optString("state"))
                    "message" -> onMessage(conversationId, event.optString("sender_name"), event.optString("message_type", "text"))
                }
            }
        }
    }

    /** Stops delivery at once; a poll in flight ends on its own. */
    fun close() {
        open = false
        thread?.interrupt()
        thread = null
    }

    private companion object {
        const val WAIT_SECONDS = 20
        const val RETRY_MS = 2_000L
    }
}
