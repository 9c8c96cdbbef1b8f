package cz.pelvimex.ai.ui.settings

import cz.pelvimex.ai.data.api.MobileApi

/** Ends the call of an incoming request; failures are ignored. */
internal suspend fun endMessengerCall(api: MobileApi, req: IncomingReq) {
    // A failed end request never reaches the caller.
    try { api.callAction(req.conversationId, req.callId, "end") } catch (_: Exception) {}
}
