package cz.pelvimex.ai.data.plocha

import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection

/**
 * No-op peer connection observer; the client overrides only the callbacks it acts on (candidate,
 * data channel, track) and ignores the state reports, as it learns the outcome from the track.
 */
open class PrazdnyPozorovatelPlochy : PeerConnection.Observer {
    override fun onSignalingChange(stav: PeerConnection.SignalingState?) {}
    override fun onIceConnectionChange(stav: PeerConnection.IceConnectionState?) {}
    override fun onIceConnectionReceivingChange(prijima: Boolean) {}
    override fun onIceGatheringChange(stav: PeerConnection.IceGatheringState?) {}
    override fun onIceCandidate(kandidat: IceCandidate?) {}
    override fun onIceCandidatesRemoved(kandidati: Array<out IceCandidate>?) {}
    override fun onAddStream(proud: MediaStream?) {}
    override fun onRemoveStream(proud: MediaStream?) {}
    override fun onDataChannel(kanal: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
}
