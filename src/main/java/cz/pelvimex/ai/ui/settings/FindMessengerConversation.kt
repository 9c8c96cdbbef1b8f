package cz.pelvimex.ai.ui.settings

import cz.pelvimex.ai.data.api.MessengerConversation
import cz.pelvimex.ai.data.api.MobileApi

/** Looks up a conversation by id; if several entries match, the last one wins. */
internal suspend fun findMessengerConversation(
    api: MobileApi,
    cid: String,
): MessengerConversation? = runCatching {
    // Any failure here or below returns null, the same result as no match.
    val odpoved = api.listMessengerConversations()
    // "items" is read only when "conversations" is absent or not an array.
    val pole = odpoved.optJSONArray("conversations") ?: odpoved.optJSONArray("items")
    (0 until (pole?.length() ?: 0)).mapNotNull { i ->
        val o = pole?.optJSONObject(i) ?: return@mapNotNull null
        // A match on either key sets id to cid.
        if (o.optString("conversation_id") == cid || o.optString("id") == cid) {
            MessengerConversation(
                id = cid,
                title = o.optString("title"),
                updatedAt = o.optString("updated_at"),
                memberIds = buildList {
                    val mem = o.optJSONArray("member_ids")
                    // A null mem gives zero iterations, so !! is reached only with an array.
                    for (j in 0 until (mem?.length() ?: 0)) add(mem!!.optString(j))
                },
            )
        } else null
    }.lastOrNull()
}.getOrNull()
