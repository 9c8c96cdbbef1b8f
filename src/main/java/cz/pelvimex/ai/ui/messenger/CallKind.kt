package cz.pelvimex.ai.ui.messenger

/** Kind of call a conversation card starts; [apiValue] is the callType the server and CallViewModel use. */
enum class CallKind(val apiValue: String) {
    AUDIO("audio"),
    VIDEO("video"),
    ;

    companion object {
        /** Anything but "video" is an audio call, as the card's phone button sends "audio". */
        fun fromApi(callType: String): CallKind = if (callType == VIDEO.apiValue) VIDEO else AUDIO
    }
}
