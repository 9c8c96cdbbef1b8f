/*
 * Sets up the model by fetching the current user, registering this device's public key, loading
 * topics for the root conversation, then running pripravKlice.
 */
package cz.pelvimex.ai.ui.messenger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ConversationViewModelSetup(private val model: ConversationViewModel) {
    suspend fun run() {
        val me = model.api.me()
        // A missing user id is stored as an empty string.
        model.myUserId = me.user.id ?: ""
        // A failed key registration does not stop the setup
        try {
            model.api.registerMessengerKey(model.identity.deviceId, model.identity.publicKeyB64)
        } catch (_: Throwable) {
        }
        // If loading subgroups fails, temata keeps its existing contents.
        val subgroupList = try {
            model.api.messengerSubgroups(model.rootConversationId)
        } catch (_: Throwable) {
            null
        }
        if (subgroupList != null) withContext(Dispatchers.Main) {
            model.temata.clear()
            model.temata.addAll(subgroupList)
        }
        model.pripravKlice()
    }
}
