package cz.pelvimex.ai.data.api

/** A member's device that still lacks the conversation key of the asked version; its key gets wrapped for it. */
data class MessengerZarizeniBezKlice(
    val deviceId: String,
    val userId: String,
    val verejnyKlic: String,
)
