/*
 * Keeps chat messages that could not be sent as one JSON array string in private shared
 * preferences, and replays them later. enqueue appends an entry with thread id, text and
 * timestamp. flush sends each entry through MobileApi.sendChat, keeps the ones that failed, and
 * also keeps entries enqueued while it was sending. enqueue and flush's final write lock the same
 * instance.
 */
package cz.pelvimex.ai.data.api

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class OfflineOutbox(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    @Synchronized
    fun enqueue(threadId: String?, text: String) {
        val items = load()
        items.put(
            JSONObject()
                .put("thread_id", threadId ?: "")
                .put("text", text)
                .put("created_at", System.currentTimeMillis()),
        )
        prefs.edit().putString(KEY_ITEMS, items.toString()).apply()
    }

    fun count(): Int = load().length()

    fun flush(api: MobileApi): Int {
        val items = load()
        // An empty queue returns 0 without rewriting storage.
        if (items.length() == 0) return 0

        var sent = 0
        val remaining = JSONArray()
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val threadId = item.optString("thread_id").ifBlank { null }
            val text = item.optString("text")
            // Entries with blank text are dropped rather than kept for retry.
            if (text.isBlank()) continue
            try {
                api.sendChat(threadId, text)
                sent++
            } catch (_: Exception) {
                remaining.put(item)
            }
        }
        synchronized(this) {
            // Messages queued while the sends ran follow the snapshot and stay queued too.
            val current = load()
            // For example, a snapshot of 3 entries and a current array of 5 keeps indexes 3 and 4.
            for (index in items.length() until current.length()) remaining.put(current.get(index))
            prefs.edit().putString(KEY_ITEMS, remaining.toString()).apply()
        }
        return sent
    }

    private fun load(): JSONArray = try {
        JSONArray(prefs.getString(KEY_ITEMS, "[]") ?: "[]")
    } catch (_: Exception) {
        JSONArray()
    }

    companion object {
        private const val PREFS = "hiro_offline_outbox"
        private const val KEY_ITEMS = "items"
    }
}
