package stub.server

import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Chat threads and messages, attachments, dictation, multipass plans, codegen jobs and their
 * deploy actions, and the visual builder's pages. Replies are built from the question: a message
 * "plán: a; b; c" starts a multipass plan with those steps ("plán auto: ..." one that chains
 * without asking), one containing "vygeneruj" starts a codegen job whose status moves one step on
 * each poll.
 */
internal fun StubServer.chatRoutes() {
    class Thread(val id: String, val owner: String, var title: String, var updatedAt: String) {
        val messages: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
        var plan: JSONObject? = null
    }

    class Job(val id: String, val owner: String, val title: String, val folder: String) {
        var polls = 0
    }

    val threads = ConcurrentHashMap<String, Thread>()
    val attachments = ConcurrentHashMap<String, JSONObject>()
    val jobs = ConcurrentHashMap<String, Job>()
    val pages = ConcurrentHashMap<String, JSONObject>()
    val feedback: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())

    seed("chat").optJSONArray("threads")?.objects()?.forEach { t ->
        val thread = Thread(t.getString("id"), t.getString("owner"), t.getString("title"), t.getString("updated_at"))
        t.optJSONArray("messages")?.objects()?.forEach { thread.messages += it }
        threads[thread.id] = thread
    }

    fun StubServer.Req.ownThread(id: String): Thread =
        threads[id]?.takeIf { it.owner == me.id } ?: throw StubServer.HttpError(404, "Vlákno nenalezeno")

    fun message(role: String, text: String, at: Instant) = JSONObject()
        .put("id", "m-" + UUID.randomUUID().toString().take(8))
        .put("role", role)
        .put("content", text)
        .put("created_at", at.toString())

    /** Completed steps of a plan; the next pending one is marked done by each continue. */
    fun advancePlan(plan: JSONObject): String {
        val steps = plan.getJSONArray("steps").objects()
        val next = steps.firstOrNull { it.optString("status") != "done" } ?: return "Plán je hotový."
        next.put("status", "done")
        val done = steps.count { it.optString("status") == "done" }
        plan.put("completed_count", done).put("current_index", minOf(done, steps.size - 1))
        val finished = done >= steps.size
        plan.put("awaiting_continue", !finished && !plan.optBoolean("auto_chain")).put("active", !finished)
        steps.getOrNull(done)?.takeIf { !finished }?.put("status", "running")
        return "Krok $done/${steps.size} hotov: ${next.optString("title")}"
    }

    fun jobJson(job: Job): JSONObject {
        // queued, then running steps 1 and 2, then done: one step further on each poll.
        val stage = minOf(job.polls, 3)
        val status = when (stage) {
            0 -> "queued"
            3 -> "done"
            else -> "running"
        }
        return JSONObject()
            .put("job_id", job.id)
            .put("title", job.title)
            .put("status", status)
            .put("active", status != "done")
            .put("step_index", stage)
            .put("step_total", 3)
            .put("folder_path", job.folder)
            .apply {
                if (status == "done") {
                    put("notification", "Kód hotový: ${job.title}")
                    put("git_tag", "codegen-${job.id}")
                    put("validation_ok", true)
                }
            }
    }

    get("/mobile/chat/threads") {
        val limit = q("limit")?.toIntOrNull() ?: 50
        val rows = threads.values.filter { it.owner == me.id }.sortedByDescending { it.updatedAt }.take(limit)
        JSONObject().put(
            "threads",
            jsonArrayOf(rows.map { JSONObject().put("id", it.id).put("title", it.title).put("updated_at", it.updatedAt) }),
        )
    }

    get("/mobile/chat/threads/{id}") {
        val t = ownThread(param("id"))
        JSONObject().put(
            "thread",
            JSONObject().put("id", t.id).put("title", t.title).put("messages", JSONArray(t.messages.toList())),
        )
    }

    post("/mobile/chat/attachments") {
        val file = parts["file"] ?: throw StubServer.HttpError(400, "Chybí soubor")
        val name = file.fileName ?: "soubor"
        val image = file.contentType.orEmpty().startsWith("image/")
        val row = JSONObject()
            .put("job_id", "att-" + UUID.randomUUID().toString().take(8))
            .put("filename", name)
            .put("size", file.bytes.size)
            .put("route", if (image) "image" else "document")
            .put("is_image", image)
        attachments[row.getString("job_id")] = row
        row
    }

    post("/mobile/chat/send") {
        val body = json()
        val text = body.optString("message").trim()
        if (text.isEmpty()) throw StubServer.HttpError(400, "Prázdná zpráva")
        val now = Instant.now()
        val threadId = body.optString("thread_id").takeIf { it.isNotBlank() && it != "null" }
        val thread = threadId?.let { ownThread(it) }
            ?: Thread("t-" + UUID.randomUUID().toString().take(8), me.id, text.take(40), now.toString())
                .also { threads[it.id] = it }
        thread.messages += message("user", text, now)
        thread.updatedAt = now.toString()

        val files = body.optJSONArray("attachment_job_ids")?.let { ids ->
            (0 until ids.length()).mapNotNull { attachments[ids.optString(it)] }
        }.orEmpty()
        val result = JSONObject().put("thread_id", thread.id)
        val lower = text.lowercase()
        var reply = "Přijal jsem: „$text“"
        if (files.isNotEmpty()) {
            reply += "\nPřílohy: " + files.joinToString { "${it.getString("filename")} (${it.getInt("size")} B)" }
        }
        val plan = thread.plan
        if (lower.startsWith("plán:") || lower.startsWith("plán auto:")) {
            val steps = text.substringAfter(':').split(';').map { it.trim() }.filter { it.isNotEmpty() }
            val newPlan = JSONObject()
                .put("label", "Plán: ${steps.size} kroků")
                .put("auto_chain", lower.startsWith("plán auto:"))
                .put("total", steps.size)
                .put("steps", jsonArrayOf(steps.mapIndexed { i, s -> JSONObject().put("index", i).put("title", s).put("status", "pending") }))
            thread.plan = newPlan
            reply = advancePlan(newPlan)
            result.put("multipass", newPlan)
        } else if (plan != null && plan.optBoolean("active") && "pokračuj" in lower) {
            reply = advancePlan(plan)
            result.put("multipass", plan)
        }
        if ("vygeneruj" in lower) {
            // Named after the word that follows "vygeneruj".
            val slug = lower.substringAfter("vygeneruj").trim().split(Regex("[\\s;,]+")).first()
                .replace(Regex("[^a-z0-9]+"), "-").trim('-').take(24).ifEmpty { "projekt" }
            val folder = if ("android" in lower) "/srv/codegen/$slug/app/build.gradle" else "/srv/codegen/$slug/package.json"
            val job = Job("job-" + UUID.randomUUID().toString().take(8), me.id, slug, folder)
            jobs[job.id] = job
            result.put("codegen_job", jobJson(job))
            reply += "\nSpouštím generování kódu: $slug"
        }
        val answer = message("assistant", reply, now.plusMillis(1)).put("model_used", "stand-in")
        thread.messages += answer
        result.put("answer", reply).put("assistant_message", answer)
    }

    post("/mobile/chat/feedback") {
        feedback += json().put("user", me.id)
        JSONObject().put("ok", true)
    }

    post("/mobile/voice/transcribe") {
        val audio = try {
            Base64.getDecoder().decode(json().optString("audio_base64"))
        } catch (_: IllegalArgumentException) {
            throw StubServer.HttpError(400, "Neplatné Base64")
        }
        // Reads the WAV header (sample rate at 24, bits at 34, data size at 40) to say how long the
        // recording was.
        if (audio.size < 44 || String(audio, 0, 4, Charsets.US_ASCII) != "RIFF") throw StubServer.HttpError(400, "Není WAV")
        fun le(at: Int, n: Int) = (0 until n).fold(0L) { acc, i -> acc or ((audio[at + i].toLong() and 0xff) shl (8 * i)) }
        val rate = le(24, 4)
        val channels = le(22, 2)
        val bits = le(34, 2)
        val data = le(40, 4)
        val seconds = if (rate > 0 && bits > 0 && channels > 0) data.toDouble() / (rate * channels * bits / 8) else 0.0
        JSONObject().put("text", "Nahrávka %.1f s, %d Hz".format(java.util.Locale.ROOT, seconds, rate))
    }

    get("/mobile/codegen/jobs/{id}") {
        val job = jobs[param("id")]?.takeIf { it.owner == me.id } ?: throw StubServer.HttpError(404, "Job nenalezen")
        job.polls++
        JSONObject().put("job", jobJson(job))
    }

    get("/mobile/codegen/orchestrator") {
        val t = ownThread(q("thread_id").orEmpty())
        JSONObject().put("thread_id", t.id).put("multipass", t.plan ?: JSONObject.NULL)
    }

    fun StubServer.Req.folder(): String =
        json().optString("folder_path").takeIf { it.isNotBlank() } ?: throw StubServer.HttpError(400, "Chybí folder_path")

    post("/mobile/codegen/deploy/prepare") { JSONObject().put("ok", true).put("folder_path", folder()) }

    post("/mobile/codegen/deploy/ssh") {
        val dry = json().optBoolean("dry_run", true)
        JSONObject().put("message", (if (dry) "SSH dry-run: " else "SSH nasazeno: ") + folder())
    }

    post("/mobile/codegen/deploy/paas") {
        val body = json()
        val what = if (body.optBoolean("dry_run", true)) "PaaS dry-run" else if (body.optBoolean("prod")) "PaaS produkce" else "PaaS"
        JSONObject().put("message", "$what: ${folder()}")
    }

    post("/mobile/codegen/build/android") {
        JSONObject().put("message", "Gradle ${json().optString("task")}: ${folder()}")
    }

    post("/mobile/codegen/export-ci") {
        JSONObject().put("message", "CI workflow exportován: ${folder()}")
    }

    get("/mobile/codegen/visual") {
        val folder = q("folder").orEmpty()
        if (folder.isBlank()) throw StubServer.HttpError(400, "Chybí folder")
        pages[folder] ?: JSONObject()
            .put("folder_path", folder)
            .put("title", folder.trimEnd('/').substringBeforeLast("/package.json").substringAfterLast('/'))
            .put("blocks", JSONArray())
    }

    put("/mobile/codegen/visual") {
        val page = json()
        val folder = page.optString("folder_path").takeIf { it.isNotBlank() } ?: throw StubServer.HttpError(400, "Chybí folder_path")
        pages[folder] = page
        JSONObject().put("ok", true).put("message", "Uloženo bloků: ${page.optJSONArray("blocks")?.length() ?: 0}")
    }
}
