package cz.pelvimex.ai.data.plocha

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * No-op observer; subclasses override only needed callbacks, ignoring failures.
 */
open class PrazdneSdpPlochy : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(chyba: String?) {}
    override fun onSetFailure(chyba: String?) {}
}
