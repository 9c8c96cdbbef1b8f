package cz.pelvimex.ai.data.plocha

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * No-op observer; subclasses override only needed callbacks. Failures go to naChybu.
 */
open class PrazdneSdpPlochy(private val naChybu: (String?) -> Unit = {}) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(chyba: String?) = naChybu(chyba)
    override fun onSetFailure(chyba: String?) = naChybu(chyba)
}
