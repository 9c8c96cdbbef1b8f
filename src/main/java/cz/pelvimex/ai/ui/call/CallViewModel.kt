/*
 * Runs one call for the UI. An outgoing or incoming call is first registered with the server
 * through MobileApi, then the first TURN server is fetched, and then a WebRtcCallSession is opened
 * whose signalling goes back out through the API. Once the session is open, a coroutine polls the
 * server every second. It passes remote signals into the session and ends the call when the server
 * reports a final state. Peer connection callbacks move the stage to ACTIVE or ENDED, and every
 * exit passes through finishStage, which stops polling and closes the session.
 */
package cz.pelvimex.ai.ui.call

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.call.WebRtcCallSession
import cz.pelvimex.ai.data.call.WebRtcCallSession.TurnConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.VideoTrack

/**
 * Lifecycle jednoho hovoru na Androidu: signalizace přes [MobileApi]
 * a WebRTC relace přes [WebRtcCallSession].
 */
class CallViewModel(app: Application, private val api: MobileApi) : AndroidViewModel(app) {

    /**
     * Goes IDLE, then RINGING (outgoing) or CONNECTING, then ACTIVE, and finally ENDED or ERROR
     * through finishStage; no code here sets it back to IDLE.
     */
    var stage: CallStage by mutableStateOf(CallStage.IDLE)
        private set

    var isMuted by mutableStateOf(false)
        private set

    var isCaller by mutableStateOf(false)
        private set  // true u odchozího hovoru

    /**
     * Only the exact string "video" passes true to session start; any other value passes false.
     */
    var kind by mutableStateOf("audio")
        private set

    var peerLabel: String by mutableStateOf("")
        private set

    var errorMessage: String? by mutableStateOf(null)
        private set

    /** Vzdálený video track. */
    var remoteVideo: VideoTrack? by mutableStateOf(null)
        private set
    // Lokální video track žije v [WebRtcCallSession] — viz [localVideo].
    private var session: WebRtcCallSession? = null
    private var turn: TurnConfig? = null
    /**
     * Holds the cursor from the last poll response and sends it with the next poll; a response
     * without "cursor" keeps the previous value.
     */
    private var pollCursor: Int = 0
    private var pollJob: Job? = null
    private var conversationId: String = ""
    /**
     * Empty until callStart returns an id or acceptIncoming supplies one.
     */
    private var callId: String = ""

    fun startOutgoing(conversationId: String, kind: String, callee: String = "", peerLabel: String = "") {
        // Založí hovor na serveru, načte TURN konfiguraci a otevře WebRTC relaci s nabídkou.
        this.conversationId = conversationId
        this.kind = kind
        this.isCaller = true
        this.peerLabel = peerLabel
        // Stays RINGING while callStart is pending; openSession later switches it to CONNECTING.
        stage = CallStage.RINGING
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) { api.callStart(conversationId, kind, callee) }
                // A missing "call" object or id leaves callId empty, and the call fails without
                // opening a session.
                callId = res.optJSONObject("call")?.optString("id") ?: ""
                if (callId.isBlank()) return@launch fail("Hovor se nepodařilo založit")
                // fetchTurn catches its own errors, so a missing TURN config never fails the call;
                // only errors from callStart or openSession reach this catch.
                turn = withContext(Dispatchers.IO) { fetchTurn() }
                openSession(makeOffer = true)
            } catch (e: Exception) {
                fail(e.message ?: "Chyba hovoru")
            }
        }
    }

    /** Přijme příchozí hovor. */
    fun acceptIncoming(conversationId: String, callId: String, kind: String, peerLabel: String = "") {
        this.conversationId = conversationId
        this.callId = callId
        this.kind = kind
        this.isCaller = false
        this.peerLabel = peerLabel
        stage = CallStage.CONNECTING
        viewModelScope.launch {
            try {
                // The response is ignored; if the request throws, no session is opened and fail
                // sets ERROR.
                withContext(Dispatchers.IO) { api.callAccept(conversationId, callId) }
                turn = withContext(Dispatchers.IO) { fetchTurn() }
                openSession(makeOffer = false)
            } catch (e: Exception) {
                fail(e.message ?: "Hovor nelze přijmout")
            }
        }
    }

    /**
     * The session is stored before start so switchCamera, localVideo and finishStage can reach it.
     * Polling begins last, so remote signals are handled only once a session exists.
     */
    private fun openSession(makeOffer: Boolean) {
        stage = CallStage.CONNECTING
        val sess = WebRtcCallSession(
            context = getApplication(),
            sendSignal = { type, data -> sendSignal(type, data) },
            onState = { state -> onPeerState(state) },
            onTrack = { track ->
                // Stav Compose se mění na hlavním vlákně.
                viewModelScope.launch(Dispatchers.Main) { remoteVideo = track }
            },
        )
        session = sess
        sess.start(kind == "video", turn)
        // Only the caller makes the offer; the callee gets it through polling, where
        // handleRemoteSignal returning true leads to createAnswer.
        if (makeOffer) sess.createOffer()
        startPolling()
    }

    /** Vrátí první TURN server z konfigurace, nebo null. */
    private fun fetchTurn(): TurnConfig? {
        try {
            // urls is read as a string, so an entry whose urls is a JSON array reads as "[...]"
            // and is skipped. For [{urls:"stun:a"},{urls:"turn:b",username:"u",credential:"p"}]
            // the result is TurnConfig("turn:b","u","p").
            val list = api.getTurnConfig().optJSONArray("ice_servers") ?: return null
            for (i in 0 until list.length()) {
                val obj = list.optJSONObject(i) ?: continue
                val urls = obj.optString("urls")
                if (urls.startsWith("turn:")) {
                    return TurnConfig(urls, obj.optString("username"), obj.optString("credential"))
                }
            }
        } catch (e: Exception) {
            // Bez TURN konfigurace se relace otevře bez ní.
        }
        return null
    }

    /** Otočí mezi zadní a přední kamerou (jen video hovor). */
    fun switchCamera() {
        session?.switchCamera()
    }

    /** Místní video track aktuální relace. */
    val localVideo: VideoTrack? get() = session?.localVideo

    /** EGL base context aktuální relace (null, dokud relace neexistuje). */
    val eglContext: EglBase.Context? get() = session?.eglBase?.eglBaseContext

    private fun sendSignal(type: String, data: JSONObject) {
        // The ids are copied before launch, so the request uses the values current when the signal
        // was produced.
        val cid = conversationId
        val id = callId
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The body is {"type": type, "data": data} under the "signal" action; a failed
                // send is dropped without retry.
                api.callAction(cid, id, "signal", JSONObject().put("type", type).put("data", data))
            } catch (e: Exception) {
                // Neodeslaný signál se ignoruje.
            }
        }
    }

    /** Polling signalizace a stavu hovoru jednou za sekundu. */
    private fun startPolling() {
        // Cancelling the previous loop keeps at most one poller running.
        pollJob?.cancel()
        pollJob = viewModelScope.launch(Dispatchers.IO) {
            while (isActive) {
                try {
                    val r = api.callPollSignals(conversationId, callId, pollCursor)
                    val state = r.optString("state")
                    // Example: "rejected" while CONNECTING gives ERROR; "ended" while ACTIVE gives
                    // ENDED; any of the four states while RINGING gives ERROR.
                    if (state == "missed" || state == "rejected" || state == "canceled" || state == "ended") {
                        withContext(Dispatchers.Main) {
                            // Hovor skončil na straně serveru; a call missed or rejected before it
                            // became active (polling runs from CONNECTING on) failed rather than ended.
                            val neprijat = stage != CallStage.ACTIVE && (state == "missed" || state == "rejected")
                            finishStage(if (stage == CallStage.RINGING || neprijat) CallStage.ERROR else CallStage.ENDED)
                        }
                        break
                    }
                    // The cursor advances before the signals are handled, so if one signal throws,
                    // the rest of that batch is skipped and the next poll starts from the new
                    // cursor.
                    pollCursor = r.optInt("cursor", pollCursor)
                    val signals = r.optJSONArray("signals")
                    if (signals != null) {
                        for (i in 0 until signals.length()) {
                            val sig = signals.optJSONObject(i) ?: continue
                            val type = sig.optString("type")
                            // A signal without data is still passed on, with an empty object.
                            val data = sig.optJSONObject("data") ?: JSONObject()
                            // true znamená, že je třeba odeslat odpověď.
                            if (session?.handleRemoteSignal(type, data) == true) session?.createAnswer()
                        }
                    }
                } catch (e: Exception) {
                    // Chyba jednoho dotazu se ignoruje, další pokus po pauze.
                }
                // This also runs after a failed request, so errors are retried every second; delay
                // is a cancellation point, so cancelling the job ends the loop here.
                delay(1_000)
            }
        }
    }

    private fun onPeerState(state: PeerConnection.PeerConnectionState) {
        // stage is Compose state, so the change is posted to Main. DISCONNECTED ends the call at
        // once, just like FAILED.
        viewModelScope.launch(Dispatchers.Main) {
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> stage = CallStage.ACTIVE
                PeerConnection.PeerConnectionState.FAILED,
                PeerConnection.PeerConnectionState.DISCONNECTED,
                PeerConnection.PeerConnectionState.CLOSED -> {
                    // Skips teardown for a view model that never left IDLE.
                    if (stage != CallStage.IDLE) finishStage(CallStage.ENDED)
                }
                else -> Unit
            }
        }
    }

    fun toggleMute() {
        // With no session, only the flag changes.
        isMuted = !isMuted
        session?.setMuted(isMuted)
    }

    fun hangUp() {
        // The server "end" request runs in the background and its failure is ignored; the local
        // stage ends at once either way.
        val cid = conversationId
        val id = callId
        viewModelScope.launch(Dispatchers.IO) {
            runCatching { api.callAction(cid, id, "end", JSONObject()) }
        }
        finishStage(CallStage.ENDED)
    }

    private fun fail(msg: String) {
        // errorMessage is never cleared here, so it carries over into any later call on this
        // instance.
        errorMessage = msg
        finishStage(CallStage.ERROR)
    }

    /**
     * The one teardown path; after the first call, pollJob and session are null, so a repeat call
     * only sets the stage.
     */
    private fun finishStage(target: CallStage) {
        stage = target
        pollJob?.cancel()
        pollJob = null
        session?.close()
        session = null
    }

    /**
     * Stops local work only; the server is not told the call ended.
     */
    override fun onCleared() {
        super.onCleared()
        pollJob?.cancel()
        session?.close()
    }

    companion object {
        /**
         * Every view model created gets the same app and api; modelClass is ignored and the cast
         * is unchecked.
         */
        fun factory(app: Application, api: MobileApi): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    CallViewModel(app, api) as T
            }
    }
}
