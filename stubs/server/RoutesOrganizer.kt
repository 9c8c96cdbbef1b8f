package stub.server

import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The household calendar: one list of events shared by all users ([StubServer.organizerEvents],
 * so the notes routes can add calendar tasks). Seed events are placed relative to today
 * ("day_offset", optional "time" and "minutes"), so they are always upcoming; one without a time
 * is an all-day event. The dashboard groups the next seven days.
 */
internal fun StubServer.organizerRoutes() {
    val seed = seed("organizer")
    val today = LocalDate.now()
    seed.optJSONArray("events")?.objects()?.forEach { e ->
        val day = today.plusDays(e.optLong("day_offset"))
        val event = JSONObject().put("id", e.getString("id")).put("title", e.getString("title"))
        val time = e.optString("time")
        if (time.isBlank()) {
            event.put("start_at", day.toString())
        } else {
            val start = day.atTime(LocalTime.parse(time))
            event.put("start_at", start.toString() + ":00")
            event.put("end_at", start.plusMinutes(e.optLong("minutes", 60)).toString() + ":00")
        }
        listOf("location", "calendar_name", "status", "notes").forEach { k -> e.optString(k).takeIf { it.isNotBlank() }?.let { event.put(k, it) } }
        organizerEvents += event
    }

    val dny = listOf("pondělí", "úterý", "středa", "čtvrtek", "pátek", "sobota", "neděle")

    fun upcoming(): List<JSONObject> = synchronized(organizerEvents) {
        organizerEvents.filter { it.optString("start_at").take(10) >= LocalDate.now().toString() }
            .sortedBy { it.optString("start_at") }
    }

    /** Copies the body's fields onto the event; null or blank values remove the field. */
    fun apply(event: JSONObject, body: JSONObject) {
        listOf("title", "start_at", "end_at", "status", "location", "notes").forEach { k ->
            if (!body.has(k)) return@forEach
            val v = body.opt(k)
            if (v == null || v == JSONObject.NULL || v.toString().isBlank()) event.remove(k) else event.put(k, v.toString().trim())
        }
    }

    fun StubServer.Req.event(): JSONObject =
        organizerEvents.firstOrNull { it.optString("id") == param("id") } ?: throw StubServer.HttpError(404, "Událost nenalezena")

    get("/mobile/organizer/dashboard") {
        val events = upcoming()
        val now = LocalDate.now()
        val days = (0L until 7L).map { offset ->
            val day = now.plusDays(offset)
            val ofDay = events.filter { it.optString("start_at").take(10) == day.toString() }
            val label = when (offset) {
                0L -> "Dnes"
                1L -> "Zítra"
                else -> "${dny[day.dayOfWeek.value - 1]} ${day.dayOfMonth}. ${day.monthValue}."
            }
            JSONObject().put("day", day.toString()).put("label", label)
                .put("event_count", ofDay.size).put("events", JSONArray(ofDay))
        }
        JSONObject()
            .put("events", JSONArray(events))
            .put("days", JSONArray(days))
            .put("inbox", JSONObject().put("count", seed.optInt("inbox_count")))
            .put("light_rag", seed.optBoolean("light_rag"))
    }

    get("/mobile/organizer/events") {
        JSONObject().put("items", JSONArray(synchronized(organizerEvents) { organizerEvents.toList() }))
    }

    post("/mobile/organizer/events") {
        val body = json()
        if (body.optString("title").isBlank() || body.optString("start_at").isBlank()) {
            throw StubServer.HttpError(422, "Chybí název nebo začátek")
        }
        val event = JSONObject().put("id", "ev-" + UUID.randomUUID().toString().take(8))
        apply(event, body)
        organizerEvents += event
        JSONObject().put("ok", true).put("event", event)
    }

    put("/mobile/organizer/events/{id}") {
        val event = event()
        apply(event, json())
        JSONObject().put("ok", true).put("event", event)
    }

    delete("/mobile/organizer/events/{id}") {
        val event = event()
        organizerEvents.remove(event)
        JSONObject().put("ok", true)
    }
}
