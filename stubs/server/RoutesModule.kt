package stub.server

import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Learning (overview, autonomous research, online algorithm, dataset images), Učení (what the
 * assistant knows, videos and clarifications), Wellness (exercises, medications) and Fleet (edge
 * servers and their sync). Household routes live in RoutesHousehold.kt.
 */
internal fun StubServer.moduleRoutes() {
    val seed = seed("module")

    // --- learning ---
    val learning = seed.optJSONObject("learning") ?: JSONObject()
    val learningItems: MutableList<JSONObject> = java.util.Collections.synchronizedList(
        learning.optJSONArray("items")?.objects().orEmpty().toMutableList(),
    )
    // Uploaded dataset images by file name (bytes kept for tests to compare).
    val datasetImages = ConcurrentHashMap<String, ByteArray>()
    // The research run: one query per focus topic, one answered on each status poll.
    val research = JSONObject().put("current_stage", "idle").put("scheduler_status", "idle")
    var algorithmRuns = 0

    fun focusTitles() = learningItems.filter { it.optString("status") in setOf("active", "critical") }.map { it.optString("title") }

    get("/mobile/learning/overview") {
        val count = { s: String -> learningItems.count { it.optString("status") == s } }
        JSONObject()
            .put(
                "overview",
                JSONObject()
                    .put("assessment", JSONObject().put("overall_score", learning.optString("score")))
                    .put(
                        "summary",
                        JSONObject()
                            .put("topics_total", learningItems.size)
                            .put("focus_topics_total", count("active") + count("critical"))
                            .put("review_queue_total", count("needs_review") + count("queued"))
                            .put(
                                "focus_summary",
                                JSONObject().put("active", count("active")).put("critical", count("critical"))
                                    .put("needs_review", count("needs_review")),
                            ),
                    ),
            )
            .put("items", JSONArray(learningItems.toList()))
    }

    get("/mobile/learning/control-plane") {
        JSONObject().put("config", JSONObject().put("mode", learning.optString("mode", "manual")).put("enabled", true))
    }

    get("/mobile/learning/autonomous-research") {
        synchronized(research) {
            val total = research.optInt("progress_total_queries")
            val done = research.optInt("progress_done_queries")
            if (research.optString("current_stage") == "searching") {
                if (done + 1 >= total) {
                    research.put("progress_done_queries", total).put("current_stage", "completed")
                        .put("scheduler_status", "idle").put("status_label_human", "Výzkum dokončen: $total dotazů")
                } else {
                    research.put("progress_done_queries", done + 1)
                }
            }
            JSONObject().put("runtime", JSONObject().put("autonomous_research", JSONObject(research.toString())))
        }
    }

    post("/mobile/learning/autonomous-research/run") {
        val topics = focusTitles()
        if (topics.isEmpty()) throw StubServer.HttpError(409, "Žádné téma ve focusu")
        synchronized(research) {
            // A run while one is searching starts nothing; the server tells only in its status label.
            if (research.optString("current_stage") == "searching") {
                return@post JSONObject().put("ok", true).put("message", JSONObject.NULL).put("status_label_human", "Výzkum už běží")
            }
            research.put("current_stage", "searching").put("scheduler_status", "running")
                .put("current_target", topics.first()).put("current_activity_label", "Hledám zdroje")
                .put("progress_done_queries", 0).put("progress_total_queries", topics.size)
                .put("status_label_human", "Výzkum běží")
                .put("force", json().optBoolean("force"))
        }
        JSONObject().put("ok", true).put("message", "Výzkum spuštěn: ${topics.size} témat, první ${topics.first()}")
    }

    post("/mobile/learning/algorithm/run") {
        algorithmRuns++
        JSONObject().put("algorithm_id", "online-$algorithmRuns")
            .put("message", "Online učení proběhlo nad ${learningItems.size} položkami")
    }

    post("/mobile/learning/dataset/images") {
        val part = parts["file"] ?: throw StubServer.HttpError(400, "Chybí soubor")
        val name = part.fileName?.takeIf { it.isNotBlank() } ?: "image-${datasetImages.size + 1}"
        datasetImages[name] = part.bytes
        // Each image waits in the review queue until the model has looked at it.
        learningItems += JSONObject().put("id", "ds-$name").put("title", "Dataset: $name").put("status", "queued")
            .put("updated_at", Instant.now().toString())
        JSONObject().put("ok", true).put("filename", name).put("size", part.bytes.size)
    }

    // --- učení ---
    val uceni = seed.optJSONObject("uceni") ?: JSONObject()
    val videa = uceni.optJSONArray("videa")?.objects().orEmpty()

    get("/mobile/uceni/prehled") {
        JSONObject().put("poucek", uceni.optInt("poucek")).put("oblasti", uceni.optInt("oblasti")).put("z_videi", videa.size)
    }

    get("/mobile/uceni/videa") { JSONObject().put("videa", JSONArray(videa)) }

    post("/mobile/uceni/upresneni") {
        val body = json()
        val text = body.optString("text").trim()
        val video = videa.firstOrNull { it.optString("jmeno") == body.optString("jmeno") }
        when {
            video == null -> JSONObject().put("ok", false).put("error", "Neznámé video")
            text.isEmpty() -> JSONObject().put("ok", false).put("error", "Prázdné upřesnění")
            else -> synchronized(video) {
                // The clarification joins the video's notes, so the next load shows it.
                val notes = video.optString("poznamky_text")
                video.put("poznamky_text", (if (notes.isBlank()) "" else "$notes\n") + "Upřesnění: $text")
                JSONObject().put("ok", true)
            }
        }
    }

    // --- wellness (per user, per day) ---
    val wellness = seed.optJSONObject("wellness") ?: JSONObject()
    // "<user>|<exercise id>" -> days done; "<user>|<medication id>" -> days taken.
    val exerciseDays = ConcurrentHashMap<String, MutableSet<LocalDate>>()
    val medicationDays = ConcurrentHashMap<String, MutableSet<LocalDate>>()

    fun dashboard(userId: String): JSONObject {
        val today = LocalDate.now()
        val exercises = wellness.optJSONArray("exercises")?.objects().orEmpty().map { ex ->
            val done = exerciseDays["$userId|${ex.optString("id")}"].orEmpty().contains(today)
            JSONObject().put("id", ex.optString("id")).put("title", ex.optString("title"))
                .put("done_today", done).put("streak", ex.optInt("streak") + if (done) 1 else 0)
        }
        // A medication taken today is no longer a reminder.
        val reminders = wellness.optJSONArray("medications")?.objects().orEmpty()
            .filterNot { medicationDays["$userId|${it.optString("id")}"].orEmpty().contains(today) }
        return JSONObject().put(
            "dashboard",
            JSONObject()
                .put("summary", "Cvičení ${exercises.count { it.optBoolean("done_today") }}/${exercises.size} · léky k užití ${reminders.size}")
                .put("exercises", JSONArray(exercises))
                .put("medication_reminders", JSONArray(reminders)),
        )
    }

    get("/mobile/wellness/dashboard") { dashboard(me.id) }

    post("/mobile/wellness/exercises/{id}") {
        val id = param("id")
        val ex = wellness.optJSONArray("exercises")?.objects().orEmpty().firstOrNull { it.optString("id") == id }
            ?: throw StubServer.HttpError(404, "Neznámé cvičení")
        val days = exerciseDays.getOrPut("${me.id}|$id") { ConcurrentHashMap.newKeySet() }
        if (json().optBoolean("done")) days += LocalDate.now() else days -= LocalDate.now()
        JSONObject().put("ok", true).put("message", "${ex.optString("title")}: ${if (LocalDate.now() in days) "splněno" else "nesplněno"}")
    }

    post("/mobile/wellness/medications/{id}/taken") {
        val id = param("id")
        val med = wellness.optJSONArray("medications")?.objects().orEmpty().firstOrNull { it.optString("id") == id }
            ?: throw StubServer.HttpError(404, "Neznámý lék")
        medicationDays.getOrPut("${me.id}|$id") { ConcurrentHashMap.newKeySet() }.add(LocalDate.now())
        JSONObject().put("ok", true).put("message", "${med.optString("title")} užito")
    }

    // --- fleet ---
    val fleet = seed.optJSONObject("fleet") ?: JSONObject()
    val edges = fleet.optJSONArray("edge_servers")?.objects().orEmpty()
    // Camera counts and auth are known only after a sync has asked each edge server.
    val synced = ConcurrentHashMap<String, JSONObject>()

    get("/mobile/fleet/overview") {
        val rows = edges.map { e ->
            val s = synced[e.optString("id")]
            JSONObject().put("id", e.optString("id")).put("name", e.optString("name")).put("base_url", e.optString("base_url"))
                .put("online", e.optBoolean("online")).put("auth_ok", s?.optBoolean("auth_ok") ?: false)
                .apply { if (s != null) put("cameras_count", s.optInt("cameras_count")) }
        }
        JSONObject()
            .put(
                "summary",
                JSONObject()
                    .put("edge_online", edges.count { it.optBoolean("online") })
                    .put("edge_servers", edges.size)
                    .put("remote_cameras", synced.values.sumOf { it.optInt("cameras_count") })
                    .put("network_devices", fleet.optInt("network_devices")),
            )
            .put("edge_servers", JSONArray(rows))
    }

    post("/mobile/fleet/sync") {
        // Only online edge servers answer; an offline one keeps its last sync.
        val online = edges.filter { it.optBoolean("online") }
        online.forEach { e ->
            synced[e.optString("id")] = JSONObject().put("auth_ok", true).put("cameras_count", e.optInt("cameras"))
                .put("synced_at", Instant.now().toString())
        }
        JSONObject().put("ok", true).put("message", "Synchronizováno ${online.size} z ${edges.size} edge serverů")
    }
}
