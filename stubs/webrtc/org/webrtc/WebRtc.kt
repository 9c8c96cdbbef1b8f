/*
 * Stand-in for the org.webrtc Android library, which is not served here. It holds only the classes
 * and members the app calls (data/call/WebRtcCallSession.kt, ui/call, data/plocha, ui/plocha) and
 * carries no media: descriptions are plain SDP-like text listing one m= line per added track
 * ("m=audio", "m=video") and per data channel ("m=application" with "a=label:<label>"); a peer
 * reports CONNECTED once its local and remote descriptions are both set, gathers one loopback
 * candidate per local description, and raises onTrack for a remote "m=video" line and onDataChannel
 * for a remote data channel; a remote video line's "a=framesize:<pt> <w>-<h>" is the size its
 * track's SurfaceViewRenderer reports. Two peers in one process are paired through the session id on their
 * "o=" line, so a data channel's messages reach the other side; a peer whose description came from
 * elsewhere (a server writing the text itself) still connects, and what it sends goes nowhere.
 * Callbacks run on one signalling thread, as in the library.
 */
package org.webrtc

import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/** The library's single signalling thread; every observer callback runs here, in order. */
internal object Signalizace {
    val vlakno = Executors.newSingleThreadExecutor { r -> Thread(r, "webrtc-signaling").apply { isDaemon = true } }
    fun spust(blok: () -> Unit) {
        vlakno.execute { runCatching(blok) }
    }
}

class EglBase private constructor() {
    /** Shared rendering context; the stand-in draws nothing, so it holds nothing. */
    class Context

    val eglBaseContext: Context = Context()

    fun release() {}

    companion object {
        @JvmStatic
        fun create(): EglBase = EglBase()
    }
}

class MediaConstraints

class SessionDescription(
    @JvmField val type: Type,
    @JvmField val description: String,
) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm(): String = name.lowercase()

        companion object {
            @JvmStatic
            fun fromCanonicalForm(canonical: String): Type = valueOf(canonical.uppercase())
        }
    }
}

class IceCandidate(
    @JvmField val sdpMid: String?,
    @JvmField val sdpMLineIndex: Int,
    @JvmField val sdp: String?,
)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(error: String?)
    fun onSetFailure(error: String?)
}

class VideoFrame

interface VideoSink {
    fun onFrame(frame: VideoFrame?)
}

open class MediaStreamTrack(private val id: String, private val kind: String) {
    private var enabled = true

    fun id(): String = id
    fun kind(): String = kind
    fun enabled(): Boolean = enabled
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
    open fun dispose() {}

    companion object {
        const val AUDIO_TRACK_KIND = "audio"
        const val VIDEO_TRACK_KIND = "video"
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id, AUDIO_TRACK_KIND)

class VideoTrack(id: String) : MediaStreamTrack(id, VIDEO_TRACK_KIND) {
    private val sinks = mutableSetOf<VideoSink>()
    /** Frame size a remote description announced ("a=framesize:<pt> <w>-<h>"), if any. */
    @Volatile internal var rozmer: Pair<Int, Int>? = null

    fun addSink(sink: VideoSink) {
        synchronized(sinks) { sinks += sink }
        // No frames flow, but a renderer still learns the announced size, as from a first frame.
        val (w, h) = rozmer ?: return
        (sink as? SurfaceViewRenderer)?.let { renderer -> Signalizace.spust { renderer.ohlasRozmer(w, h) } }
    }

    fun removeSink(sink: VideoSink) {
        synchronized(sinks) { sinks -= sink }
    }
}

class MediaStream(@JvmField val id: String)

class AudioSource

interface CapturerObserver

class VideoSource {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

class RtpSender(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpReceiver(private val track: MediaStreamTrack?) {
    fun track(): MediaStreamTrack? = track
}

class RtpTransceiver(val sender: RtpSender, val receiver: RtpReceiver)

class DataChannel(private val label: String) {
    enum class State { CONNECTING, OPEN, CLOSING, CLOSED }

    class Init

    class Buffer(@JvmField val data: ByteBuffer, @JvmField val binary: Boolean)

    interface Observer {
        fun onBufferedAmountChange(previousAmount: Long)
        fun onStateChange()
        fun onMessage(buffer: Buffer)
    }

    @Volatile private var state = State.CONNECTING
    @Volatile private var observer: Observer? = null
    /** The other side's channel when both peers live in this process. */
    @Volatile internal var protejsek: DataChannel? = null

    fun label(): String = label
    fun state(): State = state

    fun registerObserver(observer: Observer) {
        this.observer = observer
    }

    fun unregisterObserver() {
        observer = null
    }

    /** Delivers a copy to the paired channel; without one the message is dropped, as no media flows. */
    fun send(buffer: Buffer): Boolean {
        if (state != State.OPEN) return false
        val bajty = ByteArray(buffer.data.remaining()).also { buffer.data.duplicate().get(it) }
        protejsek?.let { druhy -> Signalizace.spust { druhy.observer?.onMessage(Buffer(ByteBuffer.wrap(bajty), buffer.binary)) } }
        return true
    }

    internal fun nastav(novy: State) {
        if (state == novy || state == State.CLOSED) return
        state = novy
        Signalizace.spust { observer?.onStateChange() }
    }

    fun close() {
        nastav(State.CLOSED)
    }

    fun dispose() {
        close()
    }
}

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents {
        fun onFirstFrameRendered()
        fun onFrameResolutionChanged(videoWidth: Int, videoHeight: Int, rotation: Int)
    }
}

/**
 * A plain SurfaceView: frames never come, so it only keeps its settings and reports the size a
 * remote track announced.
 */
class SurfaceViewRenderer(context: android.content.Context) : android.view.SurfaceView(context), VideoSink {
    private var mirror = false
    private var scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED
    @Volatile private var udalosti: RendererCommon.RendererEvents? = null

    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {
        udalosti = rendererEvents
    }

    internal fun ohlasRozmer(w: Int, h: Int) {
        udalosti?.onFirstFrameRendered()
        udalosti?.onFrameResolutionChanged(w, h, 0)
    }

    fun setScalingType(type: RendererCommon.ScalingType) {
        scalingType = type
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
    }

    fun release() {}

    override fun onFrame(frame: VideoFrame?) {}
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        @JvmStatic
        fun create(threadName: String, sharedContext: EglBase.Context?): SurfaceTextureHelper = SurfaceTextureHelper()
    }
}

interface VideoCapturer {
    fun initialize(helper: SurfaceTextureHelper?, context: android.content.Context?, observer: CapturerObserver?)
    fun startCapture(width: Int, height: Int, framerate: Int)
    fun stopCapture()
    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraEventsHandler
    interface CameraSwitchHandler

    fun switchCamera(handler: CameraSwitchHandler?)
}

/** No cameras here: the list is empty, so a video call has a local track without frames. */
class Camera2Enumerator(context: android.content.Context) {
    val deviceNames: Array<String> = emptyArray()

    fun isFrontFacing(deviceName: String): Boolean = false

    fun createCapturer(deviceName: String, eventsHandler: CameraVideoCapturer.CameraEventsHandler?): CameraVideoCapturer? = null
}

interface VideoEncoderFactory
interface VideoDecoderFactory

class DefaultVideoEncoderFactory(
    eglContext: EglBase.Context?,
    enableIntelVp8Encoder: Boolean,
    enableH264HighProfile: Boolean,
) : VideoEncoderFactory

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory

class PeerConnectionFactory private constructor() {
    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions(): InitializationOptions = InitializationOptions()
        }

        companion object {
            @JvmStatic
            fun builder(context: android.content.Context): Builder = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(factory: VideoEncoderFactory?): Builder = this
        fun setVideoDecoderFactory(factory: VideoDecoderFactory?): Builder = this
        fun createPeerConnectionFactory(): PeerConnectionFactory = PeerConnectionFactory()
    }

    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
        PeerConnection(observer)

    fun createAudioSource(constraints: MediaConstraints?): AudioSource = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource?): AudioTrack = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean): VideoSource = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource?): VideoTrack = VideoTrack(id)

    fun dispose() {}

    companion object {
        @JvmStatic
        fun initialize(options: InitializationOptions) {}

        @JvmStatic
        fun builder(): Builder = Builder()
    }
}

class PeerConnection internal constructor(observer: Observer) {
    enum class SdpSemantics { PLAN_B, UNIFIED_PLAN }
    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    class IceServer private constructor(val urls: List<String>, val username: String, val password: String) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username = ""
            private var password = ""
            fun setUsername(username: String): Builder = apply { this.username = username }
            fun setPassword(password: String): Builder = apply { this.password = password }
            fun createIceServer(): IceServer = IceServer(urls, username, password)
        }

        companion object {
            @JvmStatic
            fun builder(uri: String): Builder = Builder(listOf(uri))

            @JvmStatic
            fun builder(urls: List<String>): Builder = Builder(urls)
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>) {
        var sdpSemantics: SdpSemantics = SdpSemantics.UNIFIED_PLAN
    }

    /** Every callback has an empty default, so an observer overrides only what it needs. */
    interface Observer {
        fun onSignalingChange(newState: SignalingState?) {}
        fun onIceConnectionChange(newState: IceConnectionState?) {}
        fun onStandardizedIceConnectionChange(newState: IceConnectionState?) {}
        fun onConnectionChange(newState: PeerConnectionState?) {}
        fun onIceConnectionReceivingChange(receiving: Boolean) {}
        fun onIceGatheringChange(newState: IceGatheringState?) {}
        fun onIceCandidate(candidate: IceCandidate?) {}
        fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
        fun onAddStream(stream: MediaStream?) {}
        fun onRemoveStream(stream: MediaStream?) {}
        fun onDataChannel(dataChannel: DataChannel?) {}
        fun onRenegotiationNeeded() {}
        fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
        fun onTrack(transceiver: RtpTransceiver?) {}
    }

    @Volatile private var observer: Observer? = observer
    private val relace = dalsiRelace.incrementAndGet()
    private val stopy = mutableListOf<MediaStreamTrack>()
    private val kanaly = mutableListOf<DataChannel>()
    @Volatile private var mistni: SessionDescription? = null
    @Volatile private var vzdalena: SessionDescription? = null
    @Volatile private var stav = PeerConnectionState.NEW

    init {
        peers[relace] = this
    }

    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender {
        synchronized(stopy) { stopy += track }
        return RtpSender(track)
    }

    fun createDataChannel(label: String, init: DataChannel.Init): DataChannel =
        DataChannel(label).also { synchronized(kanaly) { kanaly += it } }

    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        Signalizace.spust { observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, popis())) }
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) {
        Signalizace.spust {
            if (vzdalena?.type != SessionDescription.Type.OFFER) observer.onCreateFailure("no remote offer")
            else observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, popis()))
        }
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) {
        Signalizace.spust {
            mistni = sdp
            observer.onSetSuccess()
            this.observer?.onIceGatheringChange(IceGatheringState.GATHERING)
            this.observer?.onIceCandidate(IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"))
            this.observer?.onIceGatheringChange(IceGatheringState.COMPLETE)
            spojKdyzLze()
        }
    }

    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        Signalizace.spust {
            vzdalena = sdp
            observer.onSetSuccess()
            val radky = sdp.description.lines().map { it.trim() }
            if (radky.any { it.startsWith("m=video") }) {
                val stopa = VideoTrack("remote-video-$relace")
                stopa.rozmer = radky.firstOrNull { it.startsWith("a=framesize:") }
                    ?.substringAfter(' ')?.split('-')?.mapNotNull { it.toIntOrNull() }
                    ?.takeIf { it.size == 2 }?.let { it[0] to it[1] }
                this.observer?.onTrack(RtpTransceiver(RtpSender(null), RtpReceiver(stopa)))
            }
            // A channel the other side opened shows up here; our own channels were listed by us.
            val druhy = radky.firstOrNull { it.startsWith("o=") }?.split(' ')?.getOrNull(1)?.toLongOrNull()?.let { peers[it] }
            val mojeStitky = synchronized(kanaly) { kanaly.map { it.label() } }
            radky.filter { it.startsWith("a=label:") }.map { it.removePrefix("a=label:") }
                .filter { it !in mojeStitky }
                .forEach { stitek ->
                    val kanal = DataChannel(stitek)
                    druhy?.kanalSeStitkem(stitek)?.let { jeho ->
                        kanal.protejsek = jeho
                        jeho.protejsek = kanal
                    }
                    synchronized(kanaly) { kanaly += kanal }
                    this.observer?.onDataChannel(kanal)
                }
            spojKdyzLze()
        }
    }

    fun addIceCandidate(candidate: IceCandidate): Boolean = stav != PeerConnectionState.CLOSED

    private fun kanalSeStitkem(stitek: String): DataChannel? = synchronized(kanaly) { kanaly.firstOrNull { it.label() == stitek } }

    private fun spojKdyzLze() {
        if (mistni == null || vzdalena == null || stav != PeerConnectionState.NEW) return
        stav = PeerConnectionState.CONNECTED
        observer?.onSignalingChange(SignalingState.STABLE)
        observer?.onIceConnectionChange(IceConnectionState.CONNECTED)
        observer?.onConnectionChange(PeerConnectionState.CONNECTED)
        synchronized(kanaly) { kanaly.toList() }.forEach { it.nastav(DataChannel.State.OPEN) }
    }

    /** The description text: one m= line per track kind and one per data channel. */
    private fun popis(): String = buildString {
        append("v=0\r\no=- $relace 1 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        val druhy = synchronized(stopy) { stopy.map { it.kind() } }.distinct()
        // An answer lists the offer's media lines too, as it answers each of them.
        val zOdpovedi = vzdalena?.takeIf { it.type == SessionDescription.Type.OFFER }?.description?.lines()
            ?.map { it.trim() }?.filter { it.startsWith("m=audio") || it.startsWith("m=video") }
            ?.map { it.removePrefix("m=").substringBefore(' ') }.orEmpty()
        (druhy + zOdpovedi).distinct().forEachIndexed { i, druh ->
            append("m=$druh 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:$i\r\na=sendrecv\r\n")
        }
        synchronized(kanaly) { kanaly.toList() }.forEach { kanal ->
            append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=label:${kanal.label()}\r\n")
        }
    }

    fun close() {
        if (stav == PeerConnectionState.CLOSED) return
        stav = PeerConnectionState.CLOSED
        observer = null
        peers.remove(relace)
        synchronized(kanaly) { kanaly.toList() }.forEach { it.close() }
    }

    fun dispose() {
        close()
    }

    private companion object {
        val dalsiRelace = AtomicLong(System.nanoTime() and 0xffffffffL)
        val peers = ConcurrentHashMap<Long, PeerConnection>()
    }
}
