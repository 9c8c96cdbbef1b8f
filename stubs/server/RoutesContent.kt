package stub.server

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/**
 * Content editorial (drafts with their states, brands, agents, analytics) and the Studio
 * (projects and shots, presets, server load), seeded from data/content.json. A running studio
 * project finishes one shot on each status poll, the way the real server's queue moves on.
 */
internal fun StubServer.contentRoutes() {
    val seed = seed("content")
    val brands = seed.optJSONArray("brands")?.objects().orEmpty()
    val agents = seed.optJSONArray("agents")?.objects().orEmpty()
    val drafts = java.util.Collections.synchronizedList(seed.optJSONArray("drafts")?.objects().orEmpty().toMutableList())
    val analytics = java.util.Collections.synchronizedList(seed.optJSONArray("analytics")?.objects().orEmpty().toMutableList())
    val calendarItems = AtomicInteger(seed.optInt("calendar_items", 0))
    val pending = setOf("pending", "draft", "pending_approval")

    fun brandName(id: String) = brands.firstOrNull { it.optString("id") == id }?.optString("name").orEmpty()
    fun agentJson(a: JSONObject) = JSONObject(a.toString()).put("brand_name", brandName(a.optString("brand_id")))
    fun draft(id: String) = synchronized(drafts) { drafts.firstOrNull { it.optString("id") == id } }
        ?: throw StubServer.HttpError(404, "Draft $id neexistuje")
    /** Variants share the id of the draft they came from before "-". */
    fun group(d: JSONObject) = synchronized(drafts) { drafts.filter { it.optString("id").substringBefore('-') == d.optString("id").substringBefore('-') } }

    get("/mobile/content/inbox") {
        val brandId = q("brand_id").orEmpty()
        val all = synchronized(drafts) { drafts.toList() }
        val shown = all.filter { brandId.isBlank() || it.optString("brand_id") == brandId }
        val byStatus = JSONObject()
        shown.groupingBy { it.optString("status") }.eachCount().forEach { (k, v) -> byStatus.put(k, v) }
        val overview = JSONObject()
            .put("brands", brands.size)
            .put("agents", agents.size)
            .put("drafts", shown.size)
            .put("calendar_items", calendarItems.get())
            .put("drafts_by_status", byStatus)
            // All brands, whatever the filter, so the filter row keeps every chip.
            .put("brand_summaries", jsonArrayOf(brands.map { b -> JSONObject(b.toString()).put("agent_count", agents.count { it.optString("brand_id") == b.optString("id") }) }))
            .put("agent_summaries", jsonArrayOf(agents.filter { brandId.isBlank() || it.optString("brand_id") == brandId }.map(::agentJson)))
        JSONObject().put("overview", overview).put("drafts", jsonArrayOf(shown))
    }

    get("/mobile/content/brands") { JSONObject().put("items", jsonArrayOf(brands)) }

    get("/mobile/content/agents") {
        val brandId = q("brand_id").orEmpty()
        JSONObject().put("items", jsonArrayOf(agents.filter { brandId.isBlank() || it.optString("brand_id") == brandId }.map(::agentJson)))
    }

    get("/mobile/content/analytics") { JSONObject().put("items", jsonArrayOf(synchronized(analytics) { analytics.toList() })) }

    post("/mobile/content/analytics/refresh") {
        // Published drafts without a row get one; the real server would fetch their metrics.
        val added = synchronized(drafts) { drafts.filter { it.optString("status") == "published" } }
            .filter { d -> synchronized(analytics) { analytics.none { it.optString("draft_id") == d.optString("id") } } }
            .onEach { d ->
                analytics += JSONObject()
                    .put("draft_id", d.optString("id"))
                    .put("platform", d.optString("platform"))
                    .put("topic", d.optString("topic"))
                    .put("engagement_score", 0.0)
                    .put("metrics", JSONObject().put("likes", 0).put("views", 0))
            }
        JSONObject().put("ok", true).put("message", "Analytika obnovena: ${analytics.size} příspěvků, nově ${added.size}")
    }

    post("/mobile/content/drafts/{id}/decision") {
        val d = draft(param("id"))
        val decision = json().optString("decision")
        if (d.optString("status") !in pending) throw StubServer.HttpError(409, "Draft už není ke schválení (${d.optString("status")})")
        d.put("status", if (decision == "approve") "approved" else "rejected")
        JSONObject().put("ok", true).put("status", d.optString("status"))
    }

    post("/mobile/content/drafts/{id}/publish") {
        val d = draft(param("id"))
        if (d.optString("status") != "approved") throw StubServer.HttpError(409, "Publikovat lze jen schválený draft")
        val text = "„${d.optString("topic")}“ na ${d.optString("platform")} (${d.optString("caption").length} znaků)"
        if (json().optBoolean("dry_run", true)) {
            JSONObject().put("ok", true).put("message", "Zkušebně: prošlo by $text")
        } else {
            d.put("status", "published").put("webhook_status", "delivered")
            JSONObject().put("ok", true).put("message", "Publikováno $text")
        }
    }

    post("/mobile/content/drafts/{id}/variants") {
        val d = draft(param("id"))
        val id = d.optString("id").substringBefore('-')
        if (group(d).size > 1) throw StubServer.HttpError(409, "Varianty už existují")
        d.put("variant_label", "A")
        drafts += JSONObject(d.toString()).put("id", "$id-b").put("variant_label", "B")
            .put("caption", d.optString("caption") + " (varianta B)")
        JSONObject().put("ok", true).put("message", "Varianty A/B vytvořeny")
    }

    post("/mobile/content/drafts/{id}/ab-decision") {
        val variants = group(draft(param("id"))).filter { it.has("variant_label") }
        if (variants.size < 2) throw StubServer.HttpError(409, "Draft nemá varianty")
        // The variant with the best analytics score wins; without any score, the first one.
        fun score(v: JSONObject) = synchronized(analytics) { analytics.firstOrNull { it.optString("draft_id") == v.optString("id") } }
            ?.optDouble("engagement_score") ?: 0.0
        val winner = variants.maxByOrNull(::score) ?: variants.first()
        variants.forEach { it.put("variant_winner", it === winner) }
        JSONObject().put("ok", true).put("message", "Vítězem je varianta ${winner.optString("variant_label")}")
    }

    post("/mobile/content/drafts/{id}/winner-reposts") {
        val winner = group(draft(param("id"))).firstOrNull { it.optBoolean("variant_winner") }
            ?: throw StubServer.HttpError(409, "Nejdřív vyberte vítěze")
        calendarItems.addAndGet(2)
        JSONObject().put("ok", true).put("message", "Naplánovány 2 reposty vítěze „${winner.optString("topic")}“")
    }

    post("/mobile/content/drafts/{id}/winner-pillars") {
        val d = draft(param("id"))
        val winner = group(d).firstOrNull { it.optBoolean("variant_winner") } ?: d
        val brand = brandName(json().optString("brand_id").ifBlank { d.optString("brand_id") })
        calendarItems.incrementAndGet()
        JSONObject().put("ok", true).put("message", "„${winner.optString("topic")}“ přidán do pilířů značky $brand")
    }

    // --- Studio ---

    val studio = seed.optJSONObject("studio") ?: JSONObject()
    val presetNames = studio.optJSONArray("presety")?.objects().orEmpty()
        .flatMap { s -> s.optJSONArray("volby")?.objects().orEmpty() }
        .associate { it.optString("klic") to it.optString("nazev") }
    val projekty = java.util.Collections.synchronizedList(mutableListOf<JSONObject>())
    val ids = AtomicInteger(0)

    fun projekt(id: String) = synchronized(projekty) { projekty.firstOrNull { it.optString("id") == id } }
        ?: throw StubServer.HttpError(404, "Projekt $id neexistuje")
    fun zabery(p: JSONObject) = p.getJSONArray("zabery").objects()
    fun hotovych(p: JSONObject) = zabery(p).count { it.optString("stav") == "hotovo" }

    get("/core/hollywood/projekty") {
        val list = synchronized(projekty) { projekty.toList() }.map { p ->
            JSONObject().put("id", p.getString("id")).put("nazev", p.getString("nazev"))
                .put("zaberu", zabery(p).size).put("hotovych", hotovych(p))
        }
        JSONObject().put("projekty", jsonArrayOf(list))
    }

    post("/core/hollywood/projekt") {
        val body = json()
        val nazev = body.optString("nazev").trim()
        if (nazev.isEmpty()) throw StubServer.HttpError(400, "Chybí název projektu")
        val p = JSONObject(body.toString()).put("id", "hp${ids.incrementAndGet()}").put("nazev", nazev)
            .put("zabery", org.json.JSONArray()).put("bezi", false)
        projekty += p
        JSONObject().put("ok", true).put("id", p.getString("id"))
    }

    post("/core/hollywood/zaber/{projektId}") {
        val p = projekt(param("projektId"))
        val body = json()
        val presety = body.optJSONObject("presety")
        val volby = presety?.let { o -> o.keys().asSequence().map { presetNames[o.getString(it)] ?: o.getString(it) }.toList() }.orEmpty()
        val popis = listOf(body.optString("popis").trim(), volby.joinToString(", ")).filter { it.isNotEmpty() }.joinToString(" · ")
        if (popis.isEmpty()) throw StubServer.HttpError(400, "Záběr nemá popis ani předvolby")
        val z = JSONObject().put("id", "z${ids.incrementAndGet()}").put("stav", "ceka").put("popis", popis)
            .put("chyba", "").put("snimku", body.optInt("snimku", 49))
        synchronized(p) { p.getJSONArray("zabery").put(z) }
        JSONObject().put("ok", true).put("id", z.getString("id"))
    }

    delete("/core/hollywood/zaber/{projektId}/{zaberId}") {
        val p = projekt(param("projektId"))
        synchronized(p) {
            val arr = p.getJSONArray("zabery")
            val i = (0 until arr.length()).firstOrNull { arr.getJSONObject(it).optString("id") == param("zaberId") }
                ?: throw StubServer.HttpError(404, "Záběr neexistuje")
            arr.remove(i)
        }
        JSONObject().put("ok", true)
    }

    post("/core/hollywood/spust/{projektId}") {
        val p = projekt(param("projektId"))
        synchronized(p) {
            val zbyva = zabery(p).filter { it.optString("stav") != "hotovo" }
            when {
                zabery(p).isEmpty() -> JSONObject().put("ok", false).put("duvod", "Projekt nemá žádný záběr.")
                zbyva.isEmpty() -> JSONObject().put("ok", false).put("duvod", "Všechny záběry jsou hotové.")
                else -> {
                    zbyva.first().put("stav", "generuje")
                    p.put("bezi", true)
                    JSONObject().put("ok", true)
                }
            }
        }
    }

    get("/core/hollywood/stav/{projektId}") {
        val p = projekt(param("projektId"))
        synchronized(p) {
            if (p.optBoolean("bezi")) {
                // One poll, one finished shot; the next waiting one starts.
                zabery(p).firstOrNull { it.optString("stav") == "generuje" }?.put("stav", "hotovo")
                val dalsi = zabery(p).firstOrNull { it.optString("stav") == "ceka" }
                if (dalsi != null) dalsi.put("stav", "generuje") else p.put("bezi", false)
            }
            val zbyva = zabery(p).filter { it.optString("stav") != "hotovo" }
            val sekund = studio.optInt("sekund_na_snimek", 2)
            JSONObject()
                .put("zaberu", zabery(p).size)
                .put("hotovych", hotovych(p))
                .put("bezi", p.optBoolean("bezi"))
                .put("zbyva_odhad_min", if (p.optBoolean("bezi")) (zbyva.sumOf { it.optInt("snimku") } * sekund + 59) / 60 else JSONObject.NULL)
                .put("odhad_z_ceho", if (p.optBoolean("bezi")) "${zbyva.size} záběrů po $sekund s na snímek" else "")
                .put("zabery", jsonArrayOf(zabery(p)))
        }
    }

    post("/core/hollywood/sloz/{projektId}") {
        val p = projekt(param("projektId"))
        val z = zabery(p)
        val hotovo = hotovych(p)
        if (z.isEmpty() || hotovo < z.size) {
            JSONObject().put("ok", false).put("duvod", "Hotových záběrů je $hotovo z ${z.size}; složit lze až všechny.")
        } else {
            // 24 snímků za sekundu.
            JSONObject().put("ok", true).put("rozmery", "1280x720").put("delka_s", z.sumOf { it.optInt("snimku") } / 24.0)
        }
    }

    get("/core/studio/presety") {
        JSONObject().put("skupiny", studio.optJSONArray("presety") ?: org.json.JSONArray())
    }

    get("/core/rozvrhovac/poradnik") {
        val bezi = synchronized(projekty) { projekty.filter { it.optBoolean("bezi") } }.map { it.getString("nazev") }
        JSONObject().put("bezi", jsonArrayOf(bezi)).put("ceka", org.json.JSONArray()).put("volno_gb", studio.optDouble("volno_gb", 0.0))
    }

    get("/core/video/stav") {
        JSONObject().put("nejvetsi_zaber", studio.optString("nejvetsi_zaber")).put("volno_gb", studio.optDouble("volno_gb", 0.0))
    }
}
