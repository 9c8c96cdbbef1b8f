/*
 * Immutable value of four string fields; accepted is false unless a caller passes true.
 */
package cz.pelvimex.ai.ui.settings

internal data class IncomingReq(
    val conversationId: String,
    val callId: String,
    val kind: String,
    val peerLabel: String,
    val accepted: Boolean = false,
)
