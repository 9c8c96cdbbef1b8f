/*
 * Turns loosely shaped JSON from the mobile backend into chat threads, chat messages, answers and
 * error texts, accepting several alias keys for most fields. Bodies enter through parseJsonObject.
 * Message rows are gathered from several arrays, parsed into ChatMessage, then sorted,
 * deduplicated and order-stabilized, in that order, by normalizeChatMessagesFromThread and
 * mergeChatAfterSend. A fingerprint of role plus normalized text is what both deduplication and
 * the merge of local messages compare.
 */
package cz.pelvimex.ai.data.api

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing key and a blank value both give null, because optString yields an empty string for a
 * missing key and the value is trimmed before the check.
 */
fun JSONObject.optStringOrNull(key: String): String? {
    val value = optString(key).trim()
    return value.takeIf { it.isNotEmpty() }
}

/**
 * Keys are tried in argument order, so the order ranks the aliases.
 */
fun JSONObject.firstNonBlank(vararg keys: String): String? =
    keys.firstNotNullOfOrNull { key -> optStringOrNull(key) }

/**
 * Any parse failure, including a body that is a JSON array, surfaces as MobileApiException.Decode,
 * so callers catch one exception type.
 */
fun parseJsonObject(body: String): JSONObject {
    if (body.isBlank()) throw MobileApiException.Decode("prázdná odpověď serveru")
    return try {
        JSONObject(body)
    } catch (_: Exception) {
        throw MobileApiException.Decode("očekáván JSON objekt")
    }
}

/**
 * Object items of all non-null arrays are concatenated in argument order; non-object items are
 * skipped and nothing is deduplicated.
 */
fun mergeJsonObjects(vararg arrays: JSONArray?): List<JSONObject> =
    buildList {
        arrays.filterNotNull().forEach { array ->
            for (i in 0 until array.length()) {
                array.optJSONObject(i)?.let { add(it) }
            }
        }
    }

/**
 * A later row with the same id replaces the earlier object but keeps the first position, since
 * re-putting a key in a LinkedHashMap keeps its insertion order: [A(1), B(2)] then [A'(1)] gives
 * [A', B]. Rows without any id are dropped.
 */
fun mergeThreads(vararg arrays: JSONArray?): List<JSONObject> {
    val byId = linkedMapOf<String, JSONObject>()
    arrays.filterNotNull().forEach { array ->
        for (i in 0 until array.length()) {
            val row = array.optJSONObject(i) ?: continue
            val id = row.firstNonBlank("thread_id", "id", "threadId") ?: continue
            byId[id] = row
        }
    }
    return byId.values.toList()
}

/**
 * Valid JSON without detail or message falls back to the first 240 characters of the body. A blank
 * body fails to parse and becomes "HTTP <code>", e.g. "HTTP 500".
 */
fun parseErrorDetail(body: String, code: Int): String? =
    try {
        val json = JSONObject(body)
        json.optStringOrNull("detail") ?: json.optStringOrNull("message") ?: body.take(240)
    } catch (_: Exception) {
        body.take(240).ifBlank { "HTTP $code" }
    }

fun parseChatThread(row: JSONObject): ChatThread? {
    val id = row.firstNonBlank("thread_id", "id", "threadId") ?: return null
    return ChatThread(
        id = id,
        title = row.firstNonBlank("title", "name", "subject") ?: "Konverzace",
        updatedAt = row.firstNonBlank("updated_at", "last_message_at")
    )
}

/**
 * Known aliases collapse to user, assistant or system, any other non-empty role is kept
 * lowercased, and a null or blank role becomes assistant.
 */
private fun normalizeMessageRole(raw: String?): String {
    val lower = raw?.trim()?.lowercase().orEmpty()
    return when {
        lower in setOf("user", "human") -> "user"
        lower in setOf("assistant", "ai", "bot", "model", "chatgpt") -> "assistant"
        lower == "system" -> "system"
        lower.isNotEmpty() -> lower
        else -> "assistant"
    }
}

/**
 * The is_user flag is read only when no role, author or sender text is present.
 */
fun parseMessageRole(row: JSONObject): String {
    val roleLike = row.firstNonBlank("role", "author", "sender")
    if (roleLike != null) return normalizeMessageRole(roleLike)
    if (row.optBoolean("is_user", false)) return "user"
    return "assistant"
}

/**
 * The answer keys are read only for assistant and system rows. The result is null when no key has
 * text.
 */
fun extractMessageText(row: JSONObject, role: String): String? {
    val keys = if (role.equals("assistant", ignoreCase = true) || role.equals("system", ignoreCase = true)) {
        listOf("content", "text", "message", "answer_text", "answer")
    } else {
        listOf("content", "text", "message")
    }
    return keys.firstNotNullOfOrNull { key -> row.optStringOrNull(key) }
}

/**
 * Arrays are read in this fixed order, so when two arrays contain the same message id, the copy
 * from the earlier array is kept. Rows without an id get a key from their index within their own
 * array and the object's hashCode.
 */
fun extractThreadMessageRows(json: JSONObject): List<JSONObject> {
    val thread = json.optJSONObject("thread")
    val arrays = listOfNotNull(
        thread?.optJSONArray("messages"),
        thread?.optJSONArray("active_branch"),
        json.optJSONArray("messages"),
        json.optJSONArray("active_branch"),
        json.optJSONArray("items")
    )
    val seen = linkedSetOf<String>()
    val rows = mutableListOf<JSONObject>()
    arrays.forEach { array ->
        for (i in 0 until array.length()) {
            val row = array.optJSONObject(i) ?: continue
            val key = row.firstNonBlank("id", "message_id") ?: "row:$i:${row.hashCode()}"
            if (seen.add(key)) {
                rows.add(row)
            }
        }
    }
    return rows
}

/**
 * index becomes sortIndex and, when the row has no id, part of the fallback id, e.g. "user-4".
 * Rows without text give null.
 */
fun parseChatMessage(row: JSONObject, index: Int): ChatMessage? {
    val role = parseMessageRole(row)
    val text = extractMessageText(row, role) ?: return null
    val id = row.firstNonBlank("id", "message_id") ?: "$role-$index"
    val createdAt = row.firstNonBlank("created_at", "time", "timestamp", "ts")
    return ChatMessage(
        id = id, role = role, text = text, createdAt = createdAt, sortIndex = index,
        type = row.firstNonBlank("type", "message_type"),
        modelUsed = row.firstNonBlank("model_used", "model"),
        bridgeTag = row.firstNonBlank("bridge_tag", "routing_tag"),
    )
}

/**
 * A digit-only value is taken as epoch millis as it is. Anything else must be an ISO-8601 instant
 * that Instant.parse accepts, otherwise the result is null.
 */
private fun parseSortableEpochMillis(value: String?): Long? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty()) return null
    trimmed.toLongOrNull()?.let { return it }
    return try {
        Instant.parse(trimmed).toEpochMilli()
    } catch (_: Exception) {
        null
    }
}

/**
 * The sort is stable. Because the last key uses the input position when sortIndex is 0 or less,
 * such messages keep their incoming order among equal keys.
 */
fun sortChatMessages(messages: List<ChatMessage>): List<ChatMessage> {
    if (messages.size <= 1) return messages
    return messages
        .withIndex()
        .sortedWith(
            compareBy<IndexedValue<ChatMessage>> { indexed ->
                val msg = indexed.value
                // Without a parseable time, the key is sortIndex (negatives clamped to 0) plus
                // 1_000_000_000_000, so sortIndex 3 gives 1_000_000_000_003.
                parseSortableEpochMillis(msg.createdAt) ?: (msg.sortIndex.coerceAtLeast(0).toLong() + 1_000_000_000_000L)
            }.thenBy { indexed ->
                val msg = indexed.value
                // U stejného timestampu má uživatel vždy nad odpovědí AI.
                if (msg.isUser) 0 else 1
            }.thenBy { indexed ->
                // Stabilní pořadí sjednocené historie z více endpointů.
                indexed.value.sortIndex.takeIf { it > 0 } ?: indexed.index
            }
        )
        .map { it.value }
}

/**
 * Pojistka proti prohození otázka/odpověď: pokud na konci bezprostředně
 * následuje ne-uživatelská zpráva → zpráva uživatele a ta odpověď sama
 * nenavazuje na otázku, prohodí je.
 */
fun stabilizeChatMessageOrder(messages: List<ChatMessage>): List<ChatMessage> {
    if (messages.size < 2) return messages
    val tail = messages[messages.size - 2]
    val last = messages[messages.size - 1]
    // A missing third-to-last message also allows the swap: [assistant A, user Q] becomes [user Q,
    // assistant A], and [assistant X, assistant A, user Q] becomes [assistant X, user Q, assistant
    // A].
    if (!tail.isUser && last.isUser && messages.getOrNull(messages.size - 3)?.isUser != true) {
        // Only the final two messages are swapped. Earlier inversions stay as they are. A reply
        // that follows a question of its own answers that one, so a new, unanswered question after
        // it stays last.
        return messages.dropLast(2) + listOf(last, tail)
    }
    return messages
}

/**
 * Matches optional whitespace, a paperclip and the rest of the text's last line, so a message
 * compares equal with or without that attachment trailer.
 */
private val PRILOHOVY_PRIVESEK = Regex("""\s*📎[^\n]*$""")

/**
 * Text is trimmed, stripped of the attachment trailer and whitespace-collapsed, then prefixed with
 * the lowercased role: "Hello\n  world " from a user gives "user|Hello world".
 */
private fun chatMessageFingerprint(message: ChatMessage): String {
    val text = message.text.trim()
        .replace(PRILOHOVY_PRIVESEK, "")
        .trim()
        .replace(Regex("\\s+"), " ")
    val role = message.role.lowercase()
    return "$role|$text"
}

fun dedupeChatMessages(messages: List<ChatMessage>): List<ChatMessage> {
    if (messages.size <= 1) return messages
    val seenIds = linkedSetOf<String>()
    // Only a copy right after the kept message is dropped, so a text repeated later in the
    // conversation stays.
    var lastContent: String? = null
    return messages.mapIndexedNotNull { idx, message ->
        val content = chatMessageFingerprint(message)
        // lastContent is updated even for dropped messages, so in a run of three equal messages
        // only the first is kept.
        val repeated = content == lastContent
        lastContent = content
        if (repeated) {
            null
        } else {
            var id = message.id
            if (!seenIds.add(id)) {
                // A repeated id among kept messages gets its input position appended: ids a, b, a
                // at positions 0, 1, 2 become a, b, a-2.
                id = "${message.id}-$idx"
            }
            if (id == message.id) message else message.copy(id = id)
        }
    }
}

/** Z odpovědi s vláknem vytáhne řazenou historii. */
fun normalizeChatMessagesFromThread(json: JSONObject): List<ChatMessage> {
    val rows = extractThreadMessageRows(json)
    val raw = rows.mapIndexedNotNull { idx, row -> parseChatMessage(row, idx) }
    // Sorting first puts copies next to each other, which dedupe needs because it only drops
    // consecutive repeats.
    return stabilizeChatMessageOrder(dedupeChatMessages(sortChatMessages(raw)))
}

/**
 * Doplní historii z backendu o lokální zprávy (id začínající `local-`),
 * které v ní ještě nejsou.
 */
fun mergeChatAfterSend(current: List<ChatMessage>, remote: List<ChatMessage>): List<ChatMessage> {
    // Apart from this early return, non-local messages in current are discarded and only remote
    // ones are kept.
    if (remote.isEmpty()) return current
    val remoteFingerprints = remote.map { chatMessageFingerprint(it) }.toSet()
    val localExtras = current.filter { local ->
        if (!local.id.startsWith("local-")) return@filter false
        chatMessageFingerprint(local) !in remoteFingerprints
    }
    return stabilizeChatMessageOrder(
        dedupeChatMessages(sortChatMessages(remote + localExtras))
    )
}

fun extractChatAnswer(json: JSONObject): String? {
    // Flat keys are checked first, then nested objects recursively, then arrays from last to
    // first. Array items without a role are accepted. A nested object that is not a user message,
    // or an accepted array item, also gives its own content or text.
    for (key in listOf("answer", "answer_text", "response", "output", "partial_answer")) {
        json.optStringOrNull(key)?.let { return it }
    }
    for (key in listOf("assistant_message", "message", "assistant", "reply", "result", "data")) {
        json.optJSONObject(key)?.let { nested ->
            val own = nested.takeIf { parseMessageRole(it) != "user" }?.firstNonBlank("content", "text")
            (extractChatAnswer(nested) ?: own)?.let { return it }
        }
    }
    for (key in listOf("messages", "items", "active_branch", "history", "variants")) {
        val array = json.optJSONArray(key) ?: continue
        // Walking from the end lets the latest matching message win.
        for (i in array.length() - 1 downTo 0) {
            val msg = array.optJSONObject(i) ?: continue
            val role = msg.firstNonBlank("role", "sender")?.lowercase().orEmpty()
            // Only role and sender are read here, and only assistant, ai and system pass, a
            // narrower set than normalizeMessageRole accepts.
            if (role.isNotEmpty() && role !in setOf("assistant", "ai", "system")) continue
            (extractChatAnswer(msg) ?: msg.firstNonBlank("content", "text"))?.let { return it }
        }
    }
    return null
}

/**
 * Nodes are checked in argument order, null nodes are skipped, and within each node a top-level
 * thread_id wins over the nested ones.
 */
fun extractThreadId(vararg nodes: JSONObject?): String? {
    for (node in nodes) {
        if (node == null) continue
        node.optStringOrNull("thread_id")?.let { return it }
        node.optJSONObject("thread")?.optStringOrNull("id")?.let { return it }
        node.optJSONObject("thread")?.optStringOrNull("thread_id")?.let { return it }
        node.optJSONObject("user_message")?.optStringOrNull("thread_id")?.let { return it }
        node.optJSONObject("assistant_message")?.optStringOrNull("thread_id")?.let { return it }
        node.optJSONObject("message")?.optStringOrNull("thread_id")?.let { return it }
    }
    return null
}
