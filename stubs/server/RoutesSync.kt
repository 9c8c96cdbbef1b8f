package stub.server

import java.time.Instant
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device sync and message backup: the household's contacts, calendar and photo vault (seeded from
 * data/sync.json, then filled by what the phones send), per-device reports and preferences, and
 * the comms store that takes message backups.
 */
internal fun StubServer.syncRoutes() {
    val seed = seed("sync")
    val notes = seed.optJSONObject("backend_notes") ?: JSONObject()
    val contacts = java.util.Collections.synchronizedList(seed.optJSONArray("contacts")?.objects().orEmpty().toMutableList())
    val calendar = java.util.Collections.synchronizedList(seed.optJSONArray("events")?.objects().orEmpty().toMutableList())
    /** Events the phones sent, until the server-side calendar sync takes them in. */
    val staged = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())
    val photos = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())
    val photoBytes = ConcurrentHashMap<String, ByteArray>()
    val reports = ConcurrentHashMap<String, JSONObject>()
    val preferences = ConcurrentHashMap<String, JSONObject>()
    val ingested = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())
    var counter = 0
    fun nextId(prefix: String) = synchronized(contacts) { "$prefix${++counter}" }

    seed.optJSONArray("photos")?.objects()?.forEach { p ->
        val bytes = Base64.getDecoder().decode(p.optString("base64"))
        photoBytes[p.getString("id")] = bytes
        photos += JSONObject().put("id", p.getString("id")).put("filename", p.optString("filename"))
            .put("mime_type", p.optString("mime_type")).put("size_bytes", bytes.size)
            .put("url", "/mobile/sync/photos/${p.getString("id")}/file")
    }

    fun strings(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.optString(it) }.filter { it.isNotBlank() }

    /** The last nine digits, so "+420 602 333 444" and "602333444" are the same number. */
    fun phoneKey(raw: String) = raw.filter(Char::isDigit).takeLast(9)

    get("/mobile/sync/status") {
        val deviceId = q("device_id").orEmpty()
        val domains = JSONObject()
        listOf("calendar", "contacts", "photos", "location", "messages").forEach { d ->
            domains.put(d, reports["$deviceId|$d"] ?: JSONObject().put("state", "never").put("count", 0).put("backend_note", notes.optString(d)))
        }
        JSONObject().put("device_id", deviceId).put("domains", domains).put("preferences", preferences[me.id] ?: JSONObject())
    }

    put("/mobile/sync/preferences") {
        preferences[me.id] = json()
        JSONObject().put("ok", true).put("preferences", json())
    }

    post("/mobile/sync/report") {
        val b = json()
        reports[b.optString("device_id") + "|" + b.optString("domain")] = JSONObject()
            .put("state", if (b.optBoolean("ok")) "ok" else "error")
            .put("count", b.optInt("count"))
            .put("message", b.optString("message"))
            .put("updated_at", Instant.now().toString())
        JSONObject().put("ok", true)
    }

    // --- contacts ---

    get("/mobile/sync/contacts") { JSONObject().put("contacts", JSONArray(contacts.toList())) }

    post("/mobile/sync/contacts") {
        val b = json()
        val deviceId = b.optString("device_id")
        val sent = b.optJSONArray("contacts")?.objects().orEmpty()
        sent.forEach { c ->
            val externalId = c.optString("external_id")
            synchronized(contacts) {
                val old = contacts.firstOrNull { it.optString("device_id") == deviceId && it.optString("external_id") == externalId }
                val key = old?.optString("person_key") ?: nextId("p")
                old?.let(contacts::remove)
                contacts += JSONObject(c.toString()).put("person_key", key).put("device_id", deviceId)
            }
        }
        JSONObject().put("ok", true).put("received", sent.size).put("total", contacts.size)
    }

    get("/mobile/sync/contacts/duplicates") {
        val limit = q("limit")?.toIntOrNull() ?: 40
        val groups = contacts.toList()
            .flatMap { c -> strings(c.optJSONArray("phones")).map { phoneKey(it) to c } }
            .filter { it.first.isNotEmpty() }
            .groupBy({ it.first }, { it.second })
            .mapValues { (_, list) -> list.distinctBy { it.optString("person_key") } }
            .filter { it.value.size >= 2 }
            .entries.take(limit)
            .map { (phone, list) ->
                JSONObject().put("phone", phone).put("items", JSONArray(list.map {
                    JSONObject().put("person_key", it.optString("person_key")).put("person_name", it.optString("display_name"))
                }))
            }
        JSONObject().put("duplicate_groups", JSONArray(groups))
    }

    post("/mobile/sync/contacts/merge") {
        val b = json()
        synchronized(contacts) {
            val target = contacts.firstOrNull { it.optString("person_key") == b.optString("target_person_key") }
            val sources = strings(b.optJSONArray("source_person_keys")).mapNotNull { k -> contacts.firstOrNull { it.optString("person_key") == k } }
            if (target == null || sources.isEmpty()) return@post JSONObject().put("ok", false).put("detail", "Kontakt nenalezen")
            // The target keeps its name and gains the sources' numbers and addresses.
            listOf("phones", "emails").forEach { field ->
                val all = (listOf(target) + sources).flatMap { strings(it.optJSONArray(field)) }
                target.put(field, JSONArray(all.distinctBy { if (field == "phones") phoneKey(it) else it.lowercase() }))
            }
            contacts.removeAll(sources)
            JSONObject().put("ok", true).put("merged", sources.size)
        }
    }

    post("/mobile/sync/contacts/birthday-events") {
        var created = 0
        contacts.toList().forEach { c ->
            val date = runCatching { LocalDate.parse(c.optString("birthday")) }.getOrNull() ?: return@forEach
            val id = "bday-" + c.optString("person_key")
            if (calendar.any { it.optString("id") == id }) return@forEach
            val day = date.withYear(LocalDate.now().year)
            calendar += JSONObject().put("id", id).put("title", "Narozeniny: " + c.optString("display_name"))
                .put("start", day.toString()).put("end", day.plusDays(1).toString()).put("all_day", true)
            created++
        }
        JSONObject().put("ok", true).put("created", created)
    }

    // --- calendar ---

    get("/mobile/sync/calendar") { JSONObject().put("events", JSONArray(calendar.toList())) }

    post("/mobile/sync/calendar") {
        val b = json()
        val sent = b.optJSONArray("events")?.objects().orEmpty()
        sent.forEach { staged += JSONObject(it.toString()).put("device_id", b.optString("device_id")) }
        JSONObject().put("ok", true).put("received", sent.size)
    }

    post("/mobile/sync/calendar/server") {
        val deviceId = json().optString("device_id")
        val mine = synchronized(staged) { staged.filter { it.optString("device_id") == deviceId }.also { staged.removeAll(it) } }
        mine.forEach { e ->
            synchronized(calendar) {
                val old = calendar.firstOrNull { it.optString("device_id") == deviceId && it.optString("external_id") == e.optString("external_id") }
                val id = old?.optString("id") ?: nextId("ev-")
                old?.let(calendar::remove)
                calendar += e.put("id", id)
            }
        }
        JSONObject().put("ok", true).put("merged", mine.size)
    }

    // --- photos ---

    get("/mobile/sync/photos") { JSONObject().put("items", JSONArray(photos.toList())) }

    post("/mobile/sync/photos") {
        val file = parts["file"] ?: throw StubServer.HttpError(400, "Chybí soubor")
        val meta = parts["metadata"]?.text?.let(::JSONObject) ?: JSONObject()
        val id = nextId("ph-")
        photoBytes[id] = file.bytes
        photos += JSONObject().put("id", id).put("filename", file.fileName ?: meta.optString("filename"))
            .put("mime_type", file.contentType ?: meta.optString("mime_type")).put("size_bytes", file.bytes.size)
            .put("device_id", parts["device_id"]?.text.orEmpty()).put("external_id", meta.optString("external_id"))
            .put("url", "/mobile/sync/photos/$id/file")
        JSONObject().put("ok", true).put("id", id)
    }

    get("/mobile/sync/photos/{id}/file") {
        photoBytes[param("id")] ?: throw StubServer.HttpError(404, "Fotka nenalezena")
    }

    // --- comms store (message backups) ---

    post("/mobile/comms/ingest") {
        val b = json()
        ingested += JSONObject().put("device_id", b.optString("device_id")).put("source", b.optString("source")).put("payload", b.optJSONObject("payload"))
        JSONObject().put("ok", true).put("stored", ingested.size)
    }

    get("/mobile/comms/ingest") {
        JSONObject().put("items", JSONArray(ingested.filter { q("device_id") == null || it.optString("device_id") == q("device_id") }))
    }
}
