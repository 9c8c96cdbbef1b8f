package cz.pelvimex.ai.data.call

import android.content.Context
import org.json.JSONObject
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoTrack

/**
 * WebRTC side of one Hivox call. Signals leave through [sendSignal] as ("offer" | "answer",
 * {type, sdp}) and ("candidate", {candidate, sdpMid, sdpMLineIndex}); the other side's signals come
 * back through [handleRemoteSignal]. Connection states go to [onState], the far side's video to
 * [onTrack]. Callbacks arrive on WebRTC's signalling thread.
 */
class WebRtcCallSession(
    private val context: Context,
    private val sendSignal: (type: String, data: JSONObject) -> Unit,
    private val onState: (PeerConnection.PeerConnectionState) -> Unit,
    private val onTrack: (VideoTrack) -> Unit,
) {
    /** One TURN server from the server's ICE configuration. */
    data class TurnConfig(val urls: String, val username: String, val credential: String)

    /** Shared by both renderers of a video call; released in [close]. */
    val eglBase: EglBase = EglBase.create()

    /** This device's camera track; null in an audio call. */
    var localVideo: VideoTrack? = null
        private set

    private var factory: PeerConnectionFactory? = null
    private var peer: PeerConnection? = null
    private var localAudio: AudioTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var textureHelper: SurfaceTextureHelper? = null
    private var closed = false

    private val observer = object : PeerConnection.Observer {
        override fun onIceCandidate(candidate: IceCandidate?) {
            val c = candidate ?: return
            sendSignal(
                "candidate",
                JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex),
            )
        }

        override fun onConnectionChange(newState: PeerConnection.PeerConnectionState?) {
            newState?.let(onState)
        }

        override fun onTrack(transceiver: RtpTransceiver?) {
            val track = transceiver?.receiver?.track()
            if (track is VideoTrack) onTrack(track)
        }
    }

    /** Opens the peer connection with a microphone track and, for [video], the front camera. */
    fun start(video: Boolean, turn: TurnConfig?) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions(),
        )
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        // Only the server's TURN relay is offered; without it the peers try direct paths alone.
        val servers = listOfNotNull(
            turn?.let {
                PeerConnection.IceServer.builder(it.urls)
                    .setUsername(it.username)
                    .setPassword(it.credential)
                    .createIceServer()
            },
        )
        val config = PeerConnection.RTCConfiguration(servers).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        val pc = f.createPeerConnection(config, observer) ?: return
        peer = pc
        val audio = f.createAudioTrack("hivox-audio", f.createAudioSource(MediaConstraints()))
        localAudio = audio
        pc.addTrack(audio, listOf("hivox"))
        if (video) {
            val source = f.createVideoSource(false)
            // The front camera is the one facing the caller; any camera is better than none.
            val enumerator = Camera2Enumerator(context)
            val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) }
                ?: enumerator.deviceNames.firstOrNull()
            capturer = name?.let { enumerator.createCapturer(it, null) }?.also { cam ->
                val helper = SurfaceTextureHelper.create("hivox-camera", eglBase.eglBaseContext)
                textureHelper = helper
                cam.initialize(helper, context.applicationContext, source.capturerObserver)
                cam.startCapture(1280, 720, 30)
            }
            val track = f.createVideoTrack("hivox-video", source)
            localVideo = track
            pc.addTrack(track, listOf("hivox"))
        }
    }

    /** Caller side: the offer is set locally and sent as the "offer" signal. */
    fun createOffer() {
        val pc = peer ?: return
        pc.createOffer(describe("offer", pc), MediaConstraints())
    }

    /** Callee side, after [handleRemoteSignal] took the offer. */
    fun createAnswer() {
        val pc = peer ?: return
        pc.createAnswer(describe("answer", pc), MediaConstraints())
    }

    private fun describe(type: String, pc: PeerConnection) = object : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {
            val description = sdp ?: return
            pc.setLocalDescription(NoopSdp, description)
            sendSignal(type, JSONObject().put("type", type).put("sdp", description.description))
        }

        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    /** Applies one signal of the other side; true means it was an offer that now needs [createAnswer]. */
    fun handleRemoteSignal(type: String, data: JSONObject): Boolean {
        val pc = peer ?: return false
        return when (type) {
            "offer" -> {
                pc.setRemoteDescription(NoopSdp, SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")))
                true
            }
            "answer" -> {
                pc.setRemoteDescription(NoopSdp, SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")))
                false
            }
            "candidate" -> {
                pc.addIceCandidate(IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate")))
                false
            }
            else -> false
        }
    }

    fun switchCamera() {
        capturer?.switchCamera(null)
    }

    /** A muted call keeps sending, but the microphone track carries silence. */
    fun setMuted(muted: Boolean) {
        localAudio?.setEnabled(!muted)
    }

    /** Stops the camera and closes the connection; calling it twice does nothing more. */
    fun close() {
        if (closed) return
        closed = true
        capturer?.let { runCatching { it.stopCapture() }; it.dispose() }
        capturer = null
        textureHelper?.dispose()
        textureHelper = null
        peer?.dispose()
        peer = null
        factory?.dispose()
        factory = null
        localVideo = null
        localAudio = null
        eglBase.release()
    }

    private object NoopSdp : SdpObserver {
        override fun onCreateSuccess(sdp: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }
}
