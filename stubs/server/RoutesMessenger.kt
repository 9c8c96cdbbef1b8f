package stub.server

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Messenger, comms hub and calls. The server never sees plaintext: it relays ciphertext and stores
 * the conversation keys each device wrapped for another device. Users' events (new message, ringing
 * call, call over) queue per user for the long-polled event feed. Call signals are relayed between
 * the two sides; when the callee has no registered device the server plays the far side and answers
 * the caller's offer with a description mirroring its media lines.
 */
internal fun StubServer.messengerRoutes() {
    val seed = seed("messenger")
    // One lock for all messenger state; the event feed waits on it for new events.
    val lock = Object()

    class Konverzace(
        val id: String,
        val title: String,
        val members: List<String>,
        val parentId: String,
        val doAi: Boolean,
        val direct: Boolean,
    ) {
        var updatedAt: String = Instant.now().toString()
        val messages = mutableListOf<JSONObject>()
        val pins = linkedSetOf<String>()
        /** User id to the number of messages seen when they last read the conversation. */
        val read = mutableMapOf<String, Int>()
    }

    class Hovor(val id: String, val konverzace: Konverzace, val caller: String, val callee: String, val kind: String) {
        var state = "ringing"
        /** Signals with the user id they are for under "to". */
        val signals = mutableListOf<JSONObject>()
        var serverAnswers = false
    }

    val konverzace = linkedMapOf<String, Konverzace>()
    val klice = linkedMapOf<String, JSONObject>() // device id -> {device_id, user_id, public_key_b64}
    val zabalene = mutableListOf<JSONObject>() // {conversation_id, device_id, user_id, key_version, wrapped_key_b64}
    val soubory = mutableMapOf<String, StubServer.Part>()
    val propojeni = mutableMapOf<String, MutableMap<String, JSONObject>>() // user id -> device id -> link
    val udalosti = mutableMapOf<String, MutableList<JSONObject>>() // user id -> events
    val hovory = mutableMapOf<String, Hovor>()

    fun naseed() {
        listOf(konverzace, klice, soubory, propojeni, udalosti, hovory).forEach { it.clear() }
        zabalene.clear()
        seed.optJSONArray("conversations")?.objects()?.forEach { c ->
            val members = c.optJSONArray("member_ids")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
            konverzace[c.getString("conversation_id")] = Konverzace(
                c.getString("conversation_id"), c.optString("title"), members, c.optString("parent_id"), c.optBoolean("do_ai"), false,
            )
        }
        seed.optJSONObject("linked_devices")?.let { l ->
            l.keys().forEach { uid -> propojeni[uid] = l.getJSONArray(uid).objects().associateBy { it.getString("device_id") }.toMutableMap() }
        }
    }
    naseed()
    resetMessenger = { synchronized(lock) { naseed() } }

    fun jmeno(userId: String) = users[userId]?.json?.optString("display_name")?.ifBlank { null } ?: users[userId]?.username ?: userId

    fun udalost(userId: String, event: JSONObject) {
        udalosti.getOrPut(userId) { mutableListOf() } += event
        lock.notifyAll()
    }

    fun StubServer.Req.clenem(): Konverzace {
        val k = konverzace[param("id")] ?: throw StubServer.HttpError(404, "Konverzace nenalezena")
        if (me.id !in k.members) throw StubServer.HttpError(403, "Nejste členem konverzace")
        return k
    }

    fun StubServer.Req.hovor(): Hovor {
        val h = hovory[param("call")]?.takeIf { it.konverzace.id == param("id") } ?: throw StubServer.HttpError(404, "Hovor nenalezen")
        if (me.id != h.caller && me.id != h.callee) throw StubServer.HttpError(403, "Hovor patří jiným")
        return h
    }

    fun konverzaceJson(k: Konverzace, pro: String) = JSONObject()
        .put("conversation_id", k.id)
        // A direct conversation is named after the other member, as each side sees it.
        .put("title", if (k.direct) jmeno(k.members.firstOrNull { it != pro } ?: pro) else k.title)
        .put("updated_at", k.updatedAt)
        .put("member_ids", jsonArrayOf(k.members))
        .put("member_names", JSONObject().apply { k.members.forEach { put(it, jmeno(it)) } })
        .put("parent_id", k.parentId)
        .put("do_ai", k.doAi)
        .put(
            "unread_count",
            k.messages.drop(k.read[pro] ?: 0).count { it.optString("sender_user_id") != pro && it.isNull("deleted_at") },
        )

    fun hovorJson(h: Hovor) = JSONObject().put("id", h.id).put("state", h.state).put("kind", h.kind)
        .put("conversation_id", h.konverzace.id).put("caller_user_id", h.caller).put("callee_user_id", h.callee)

    fun zmenStav(h: Hovor, stav: String) {
        h.state = stav
        if (stav !in setOf("ringing", "active")) {
            listOf(h.caller, h.callee).forEach { uid ->
                udalost(uid, JSONObject().put("type", "call_state").put("conversation_id", h.konverzace.id).put("call_id", h.id).put("state", stav))
            }
        }
    }

    // --- identity and device keys ---

    post("/mobile/messenger/identity") {
        JSONObject().put("user", JSONObject().put("user_id", me.id).put("display_name", jmeno(me.id)))
    }

    post("/mobile/messenger/keys") {
        val body = json()
        val deviceId = body.optString("device_id").ifBlank { throw StubServer.HttpError(422, "Chybí device_id") }
        synchronized(lock) {
            klice[deviceId] = JSONObject().put("device_id", deviceId).put("user_id", me.id)
                .put("public_key_b64", body.optString("public_key_b64"))
        }
        JSONObject().put("ok", true)
    }

    get("/mobile/messenger/users/{id}/keys") {
        synchronized(lock) { JSONObject().put("keys", jsonArrayOf(klice.values.filter { it.optString("user_id") == param("id") })) }
    }

    // --- conversations ---

    get("/mobile/messenger/conversations") {
        synchronized(lock) {
            JSONObject().put("conversations", jsonArrayOf(konverzace.values.filter { me.id in it.members }.map { konverzaceJson(it, me.id) }))
        }
    }

    post("/mobile/messenger/conversations/direct") {
        val other = json().optString("user_id")
        if (other == me.id || users[other] == null) throw StubServer.HttpError(404, "Uživatel nenalezen")
        synchronized(lock) {
            val k = konverzace.values.firstOrNull { it.direct && it.members.toSet() == setOf(me.id, other) }
                ?: Konverzace("dm-" + UUID.randomUUID().toString().take(8), "", listOf(me.id, other), "", false, true)
                    .also { konverzace[it.id] = it }
            JSONObject().put("conversation_id", k.id)
        }
    }

    get("/mobile/messenger/directory") {
        JSONObject().put(
            "users",
            jsonArrayOf(users.values.filter { it.id != me.id }.sortedBy { it.id }.map { JSONObject().put("user_id", it.id).put("display_name", jmeno(it.id)) }),
        )
    }

    get("/mobile/messenger/conversations/{id}/subgroups") {
        synchronized(lock) {
            val k = clenem()
            JSONObject().put("conversations", jsonArrayOf(konverzace.values.filter { it.parentId == k.id }.map { konverzaceJson(it, me.id) }))
        }
    }

    get("/mobile/messenger/conversations/{id}/members") {
        synchronized(lock) {
            JSONObject().put("members", jsonArrayOf(clenem().members.map { JSONObject().put("user_id", it).put("display_name", jmeno(it)) }))
        }
    }

    // --- conversation keys, wrapped per device ---

    get("/mobile/messenger/conversations/{id}/keys") {
        synchronized(lock) {
            val k = clenem()
            val deviceId = q("device_id").orEmpty()
            JSONObject().put(
                "keys",
                jsonArrayOf(
                    zabalene.filter { it.optString("conversation_id") == k.id && it.optString("device_id") == deviceId && it.optString("user_id") == me.id }
                        .map { JSONObject().put("key_version", it.getInt("key_version")).put("wrapped_key_b64", it.getString("wrapped_key_b64")) },
                ),
            )
        }
    }

    get("/mobile/messenger/conversations/{id}/keys/counts") {
        synchronized(lock) {
            val k = clenem()
            val min = q("min_version")?.toIntOrNull() ?: 1
            JSONObject()
                .put("devices", klice.values.count { it.optString("user_id") in k.members })
                .put("wrapped", zabalene.count { it.optString("conversation_id") == k.id && it.optInt("key_version") >= min })
        }
    }

    get("/mobile/messenger/conversations/{id}/keys/waiting") {
        synchronized(lock) {
            val k = clenem()
            val version = q("version")?.toIntOrNull() ?: 1
            val cekaji = klice.values.filter { dev ->
                dev.optString("user_id") in k.members && zabalene.none {
                    it.optString("conversation_id") == k.id && it.optString("device_id") == dev.optString("device_id") && it.optInt("key_version") == version
                }
            }
            JSONObject().put("devices", jsonArrayOf(cekaji))
        }
    }

    post("/mobile/messenger/conversations/{id}/keys") {
        val body = json()
        synchronized(lock) {
            val k = clenem()
            val deviceId = body.optString("device_id")
            val version = body.optInt("key_version")
            zabalene.removeAll { it.optString("conversation_id") == k.id && it.optString("device_id") == deviceId && it.optInt("key_version") == version }
            zabalene += JSONObject().put("conversation_id", k.id).put("device_id", deviceId).put("user_id", body.optString("user_id"))
                .put("key_version", version).put("wrapped_key_b64", body.optString("wrapped_key_b64"))
        }
        JSONObject().put("ok", true)
    }

    // --- messages ---

    get("/mobile/messenger/conversations/{id}/messages") {
        val limit = q("limit")?.toIntOrNull() ?: 50
        synchronized(lock) { JSONObject().put("messages", jsonArrayOf(clenem().messages.takeLast(limit))) }
    }

    post("/mobile/messenger/conversations/{id}/messages") {
        val body = json()
        // Only ciphertext is taken; a message without it would be plaintext.
        val cipher = body.optString("ciphertext_b64")
        if (cipher.isBlank() || body.optString("nonce_b64").isBlank()) throw StubServer.HttpError(422, "Zpráva musí být šifrovaná")
        synchronized(lock) {
            val k = clenem()
            val clientId = body.optString("client_message_id")
            k.messages.firstOrNull { clientId.isNotBlank() && it.optString("client_message_id") == clientId }?.let { return@synchronized it }
            val zprava = JSONObject()
                .put("message_id", "msg-" + UUID.randomUUID().toString().take(8))
                .put("client_message_id", clientId)
                .put("message_type", body.optString("message_type", "text"))
                .put("ciphertext_b64", cipher)
                .put("nonce_b64", body.optString("nonce_b64"))
                .put("key_version", body.optInt("key_version"))
                .put("sender_user_id", me.id)
                .put("sender_device_id", body.optString("sender_device_id"))
                .put("sender_name", jmeno(me.id))
                .put("created_at", Instant.now().toString())
                .put("reply_to_message_id", body.optString("reply_to_message_id").takeIf { !body.isNull("reply_to_message_id") }.orEmpty())
                .put("deleted_at", JSONObject.NULL)
            k.messages += zprava
            k.updatedAt = zprava.getString("created_at")
            k.read[me.id] = k.messages.size
            k.members.filter { it != me.id }.forEach { uid ->
                udalost(
                    uid,
                    JSONObject().put("type", "message").put("conversation_id", k.id).put("message_id", zprava.getString("message_id"))
                        .put("sender_name", jmeno(me.id)).put("message_type", zprava.getString("message_type")),
                )
            }
            zprava
        }
    }

    delete("/mobile/messenger/conversations/{id}/messages/{mid}") {
        synchronized(lock) {
            val zprava = clenem().messages.firstOrNull { it.optString("message_id") == param("mid") }
                ?: throw StubServer.HttpError(404, "Zpráva nenalezena")
            if (zprava.optString("sender_user_id") != me.id) throw StubServer.HttpError(403, "Smazat jde jen vlastní zprávu")
            zprava.put("message_type", "deleted").put("ciphertext_b64", "").put("nonce_b64", "").put("deleted_at", Instant.now().toString())
        }
        JSONObject().put("ok", true)
    }

    get("/mobile/messenger/conversations/{id}/pins") {
        synchronized(lock) { JSONObject().put("items", jsonArrayOf(clenem().pins.map { JSONObject().put("message_id", it) })) }
    }

    post("/mobile/messenger/conversations/{id}/pins") {
        val body = json()
        synchronized(lock) {
            val k = clenem()
            if (body.optBoolean("pin", true)) k.pins += body.optString("message_id") else k.pins -= body.optString("message_id")
        }
        JSONObject().put("ok", true)
    }

    post("/mobile/messenger/conversations/{id}/read") {
        synchronized(lock) {
            val k = clenem()
            k.read[me.id] = k.messages.size
        }
        JSONObject().put("ok", true)
    }

    // --- files and speech ---

    post("/mobile/messenger/files") {
        val part = parts["file"] ?: throw StubServer.HttpError(422, "Chybí soubor")
        val id = UUID.randomUUID().toString()
        synchronized(lock) { soubory[id] = part }
        JSONObject()
            .put("odkaz", "/mobile/messenger/files/$id")
            .put("nazev", part.fileName ?: "soubor")
            .put("velikost", part.bytes.size)
            .put("mime", part.contentType ?: "application/octet-stream")
    }

    // The app's viewers fetch attachments by plain URL; the random id is the only key.
    get("/mobile/messenger/files/{id}", auth = false) {
        val part = synchronized(lock) { soubory[param("id")] } ?: throw StubServer.HttpError(404, "Soubor nenalezen")
        StubServer.Res(200, part.contentType ?: "application/octet-stream", part.bytes)
    }

    // Silence as long as reading the text would take (50 ms a character, at most 5 s), 8 kHz mono.
    get("/mobile/messenger/speech") {
        val text = q("text").orEmpty()
        if (text.isBlank()) throw StubServer.HttpError(422, "Chybí text")
        val samples = minOf(text.length * 400, 40_000)
        val data = samples * 2
        val wav = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + data).put("WAVE".toByteArray())
            .put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(data)
        StubServer.Res(200, "audio/wav", wav.array())
    }

    // --- comms hub ---

    get("/mobile/comms/hub") {
        synchronized(lock) {
            JSONObject()
                .put("sources", seed.optJSONArray("sources") ?: JSONArray())
                .put("linked_devices", jsonArrayOf(propojeni[me.id]?.values.orEmpty()))
        }
    }

    post("/mobile/comms/link") {
        val body = json()
        val deviceId = body.optString("device_id").ifBlank { throw StubServer.HttpError(422, "Chybí device_id") }
        synchronized(lock) {
            propojeni.getOrPut(me.id) { mutableMapOf() }[deviceId] = JSONObject()
                .put("device_id", deviceId)
                .put("device_name", body.optString("device_name"))
                .put("platform", body.optString("platform"))
                .put("sms_bridge_enabled", false)
        }
        JSONObject().put("ok", true)
    }

    delete("/mobile/comms/link") {
        synchronized(lock) { propojeni[me.id]?.remove(q("device_id").orEmpty()) }
        JSONObject().put("ok", true)
    }

    // --- events (MessengerSocket) ---

    get("/mobile/messenger/events") {
        val wait = (q("wait")?.toIntOrNull() ?: 0).coerceIn(0, 25) * 1000L
        synchronized(lock) {
            val moje = udalosti.getOrPut(me.id) { mutableListOf() }
            val cursor = q("cursor")?.toIntOrNull()
            if (cursor == null) {
                // A new connection starts now; only calls still ringing for this user are replayed.
                val zvoni = hovory.values.filter { it.callee == me.id && it.state == "ringing" }.map {
                    JSONObject().put("type", "call").put("conversation_id", it.konverzace.id).put("call_id", it.id)
                        .put("kind", it.kind).put("peer_label", jmeno(it.caller))
                }
                return@synchronized JSONObject().put("cursor", moje.size).put("events", jsonArrayOf(zvoni))
            }
            val konec = System.currentTimeMillis() + wait
            while (moje.size <= cursor && System.currentTimeMillis() < konec) lock.wait(maxOf(1L, konec - System.currentTimeMillis()))
            JSONObject().put("cursor", moje.size).put("events", jsonArrayOf(moje.drop(cursor)))
        }
    }

    // --- calls ---

    get("/mobile/messenger/turn") {
        JSONObject().put(
            "ice_servers",
            JSONArray().put(JSONObject().put("urls", "turn:127.0.0.1:3478").put("username", me.username).put("credential", "stand-in")),
        )
    }

    post("/mobile/messenger/conversations/{id}/calls") {
        val body = json()
        synchronized(lock) {
            val k = clenem()
            val callee = body.optString("callee_user_id").takeIf { !body.isNull("callee_user_id") && it.isNotBlank() }
                ?: k.members.firstOrNull { it != me.id }
                ?: throw StubServer.HttpError(422, "Není komu volat")
            val h = Hovor("call-" + UUID.randomUUID().toString().take(8), k, me.id, callee, body.optString("kind", "audio"))
            // A callee with no device can't answer, so the server does, once the offer comes.
            h.serverAnswers = klice.values.none { it.optString("user_id") == callee }
            hovory[h.id] = h
            udalost(
                callee,
                JSONObject().put("type", "call").put("conversation_id", k.id).put("call_id", h.id).put("kind", h.kind).put("peer_label", jmeno(me.id)),
            )
            JSONObject().put("call", hovorJson(h))
        }
    }

    post("/mobile/messenger/conversations/{id}/calls/{call}/accept") {
        synchronized(lock) {
            val h = hovor()
            if (me.id != h.callee) throw StubServer.HttpError(403, "Přijmout může jen volaný")
            if (h.state != "ringing") throw StubServer.HttpError(409, "Hovor už nezvoní")
            zmenStav(h, "active")
            JSONObject().put("call", hovorJson(h))
        }
    }

    post("/mobile/messenger/conversations/{id}/calls/{call}/action") {
        val body = json()
        synchronized(lock) {
            val h = hovor()
            val druhy = if (me.id == h.caller) h.callee else h.caller
            when (body.optString("action")) {
                "signal" -> {
                    val payload = body.optJSONObject("payload") ?: JSONObject()
                    h.signals += JSONObject().put("to", druhy).put("type", payload.optString("type")).put("data", payload.optJSONObject("data") ?: JSONObject())
                    if (h.serverAnswers && me.id == h.caller && payload.optString("type") == "offer") {
                        // The answer mirrors the offer's lines under the server's own session id.
                        val offer = payload.optJSONObject("data")?.optString("sdp").orEmpty()
                        val answer = offer.lines().map { it.trim() }.filter { it.isNotEmpty() }
                            .joinToString("\r\n", postfix = "\r\n") { if (it.startsWith("o=")) "o=- 0 1 IN IP4 127.0.0.1" else it }
                        h.signals += JSONObject().put("to", h.caller).put("type", "answer")
                            .put("data", JSONObject().put("type", "answer").put("sdp", answer))
                        zmenStav(h, "active")
                    }
                }
                "end" -> if (h.state == "ringing" || h.state == "active") {
                    zmenStav(
                        h,
                        when {
                            h.state == "active" -> "ended"
                            me.id == h.callee -> "rejected"
                            else -> "canceled"
                        },
                    )
                }
                else -> throw StubServer.HttpError(422, "Neznámá akce")
            }
            JSONObject().put("call", hovorJson(h))
        }
    }

    get("/mobile/messenger/conversations/{id}/calls/{call}/signals") {
        synchronized(lock) {
            val h = hovor()
            val moje = h.signals.filter { it.optString("to") == me.id }
            val cursor = (q("cursor")?.toIntOrNull() ?: 0).coerceIn(0, moje.size)
            JSONObject().put("state", h.state).put("cursor", moje.size)
                .put("signals", jsonArrayOf(moje.drop(cursor).map { JSONObject().put("type", it.getString("type")).put("data", it.getJSONObject("data")) }))
        }
    }
}
