package cz.pelvimex.ai.data.api

/** Souhrn hubu: zdroje, vázaná zařízení a přímé zprávy. */
data class MessengerHub(
    val sources: List<CommsSource>,
    val linkedDevices: List<CommsDeviceLink>,
    val dmConversations: List<MessengerConversation>,
)
