package stub.server

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Notes and folders per user (the owner's id under "vlastnik"), shared read-only with others by
 * id ("sdileno"). The model's text edits are plain transforms: "opravit" trims and capitalises
 * each sentence line and ends it with a full stop, "shrnout" turns sentences into points.
 * Dictation and meeting transcripts only say how long the audio was; a meeting recording is
 * saved as a note. A note's calendar task is added to the organizer's events.
 */
internal fun StubServer.notesRoutes() {
    val slozky: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    val poznamky: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    // Dictation sessions: seconds of audio per received chunk.
    val prepisy = ConcurrentHashMap<String, MutableList<Double>>()

    seed("notes").let { s ->
        s.optJSONArray("slozky")?.objects()?.forEach { slozky += it }
        s.optJSONArray("poznamky")?.objects()?.forEach { poznamky += it }
    }

    val cs = Locale.forLanguageTag("cs")
    fun vterin(s: Double) = String.format(cs, "%.1f", s)

    fun StubServer.Req.mojeSlozka(id: String): JSONObject? =
        slozky.firstOrNull { it.optString("id") == id && it.optString("vlastnik") == me.id }

    fun StubServer.Req.mojePoznamka(): JSONObject =
        poznamky.firstOrNull { it.optString("id") == param("id") && it.optString("vlastnik") == me.id }
            ?: throw StubServer.HttpError(404, "Poznámka nenalezena")

    fun ven(p: JSONObject): JSONObject = JSONObject()
        .put("id", p.optString("id"))
        .put("nazev", p.optString("nazev"))
        .put("text", p.optString("text"))
        .put("upraveno", p.optString("upraveno"))
        .put("slozka", p.optString("slozka"))
        .put("slozka_nazev", slozky.firstOrNull { it.optString("id") == p.optString("slozka") }?.optString("nazev").orEmpty())
        .put("vlastnik", users[p.optString("vlastnik")]?.username.orEmpty())

    fun seznam(rows: List<JSONObject>) =
        JSONObject().put("poznamky", JSONArray(rows.sortedByDescending { it.optString("upraveno") }.map(::ven)))

    fun nova(vlastnik: String, nazev: String, text: String, slozka: String): JSONObject {
        val p = JSONObject()
            .put("id", "p-" + UUID.randomUUID().toString().take(8))
            .put("vlastnik", vlastnik)
            .put("nazev", nazev.ifBlank { "Bez názvu" })
            .put("text", text)
            .put("slozka", slozka)
            .put("upraveno", Instant.now().toString())
        poznamky += p
        return p
    }

    fun opravit(text: String): String = text.lines().joinToString("\n") { radek ->
        val r = radek.trim().replace(Regex("\\s+"), " ")
        // Markdown lines (headings, points, quotes, code) only lose extra spaces.
        if (r.isEmpty() || r.first() in "#-*+>`|" || r.first().isDigit()) r
        else r.replaceFirstChar { it.uppercase(cs) }.let { if (it.last() in ".!?:") it else "$it." }
    }

    fun shrnout(text: String): String {
        val vety = text.split(Regex("[.!?\\n]+")).map { it.trim().trimStart('#', '-', '*', ' ') }.filter { it.isNotBlank() }
        return "## Shrnutí\n" + vety.joinToString("\n") { "- " + it.replaceFirstChar { c -> c.uppercase(cs) } }
    }

    get("/mobile/poznamky/slozky") {
        JSONObject().put("slozky", JSONArray(slozky.filter { it.optString("vlastnik") == me.id }
            .map { JSONObject().put("id", it.optString("id")).put("nazev", it.optString("nazev")).put("rodic", it.optString("rodic")).put("poradi", it.optInt("poradi")) }))
    }

    post("/mobile/poznamky/slozky") {
        val nazev = json().optString("nazev").trim()
        if (nazev.isEmpty()) throw StubServer.HttpError(422, "Chybí název složky")
        val s = JSONObject()
            .put("id", "s-" + UUID.randomUUID().toString().take(8))
            .put("vlastnik", me.id)
            .put("nazev", nazev)
            .put("rodic", "")
            .put("poradi", slozky.count { it.optString("vlastnik") == me.id } + 1)
        slozky += s
        JSONObject().put("ok", true).put("slozka", s)
    }

    get("/mobile/poznamky") {
        val slozka = q("slozka").orEmpty()
        seznam(poznamky.filter { it.optString("vlastnik") == me.id && (slozka.isEmpty() || it.optString("slozka") == slozka) })
    }

    get("/mobile/poznamky/sdilene") {
        seznam(poznamky.filter { p -> p.optJSONArray("sdileno")?.let { a -> (0 until a.length()).any { a.optString(it) == me.id } } == true })
    }

    get("/mobile/poznamky/uzivatele") {
        JSONObject().put("uzivatele", JSONArray(users.values.filter { it.id != me.id }.sortedBy { it.id }.map {
            JSONObject().put("id", it.id).put("jmeno", it.json.optString("display_name").ifBlank { it.username })
        }))
    }

    post("/mobile/poznamky") {
        val body = json()
        val slozka = body.optString("slozka").takeIf { mojeSlozka(it) != null }.orEmpty()
        JSONObject().put("ok", true).put("poznamka", ven(nova(me.id, body.optString("nazev"), body.optString("text"), slozka)))
    }

    put("/mobile/poznamky/{id}") {
        val p = mojePoznamka()
        val body = json()
        if (body.has("nazev")) p.put("nazev", body.optString("nazev").ifBlank { "Bez názvu" })
        if (body.has("text")) p.put("text", body.optString("text"))
        p.put("upraveno", Instant.now().toString())
        JSONObject().put("ok", true).put("poznamka", ven(p))
    }

    delete("/mobile/poznamky/{id}") {
        poznamky.remove(mojePoznamka())
        JSONObject().put("ok", true)
    }

    post("/mobile/poznamky/{id}/presun") {
        val p = mojePoznamka()
        val slozka = json().optString("slozka")
        if (slozka.isNotEmpty() && mojeSlozka(slozka) == null) throw StubServer.HttpError(404, "Složka nenalezena")
        p.put("slozka", slozka).put("upraveno", Instant.now().toString())
        JSONObject().put("ok", true).put("poznamka", ven(p))
    }

    post("/mobile/poznamky/{id}/sdilej") {
        val p = mojePoznamka()
        val komu = json().optJSONArray("komu") ?: JSONArray()
        val sdileno = p.optJSONArray("sdileno") ?: JSONArray().also { p.put("sdileno", it) }
        for (i in 0 until komu.length()) {
            val id = komu.optString(i)
            if (users.containsKey(id) && (0 until sdileno.length()).none { sdileno.optString(it) == id }) sdileno.put(id)
        }
        JSONObject().put("ok", true).put("sdileno", sdileno)
    }

    post("/mobile/poznamky/{id}/kalendar") {
        val p = mojePoznamka()
        val body = json()
        val komu = users[body.optString("komu")] ?: throw StubServer.HttpError(404, "Uživatel nenalezen")
        val jmeno = komu.json.optString("display_name").ifBlank { komu.username }
        // A task is an all-day event today, assigned to one person.
        val udalost = JSONObject()
            .put("id", "ev-" + UUID.randomUUID().toString().take(8))
            .put("title", body.optString("nazev").ifBlank { p.optString("nazev") })
            .put("start_at", LocalDate.now().toString())
            .put("calendar_name", "Úkoly")
            .put("status", "úkol pro $jmeno")
            .put("notes", p.optString("text").take(500))
            .put("assigned_to", komu.id)
        organizerEvents += udalost
        JSONObject().put("ok", true).put("odeslano", jmeno).put("udalost", udalost)
    }

    post("/mobile/poznamky/uprav-text") {
        val body = json()
        val text = body.optString("text")
        val novy = when (body.optString("druh")) {
            "opravit" -> opravit(text)
            "shrnout" -> shrnout(text)
            else -> throw StubServer.HttpError(400, "Neznámá úprava: ${body.optString("druh")}")
        }
        JSONObject().put("text", novy)
    }

    post("/mobile/poznamky/prepis") {
        val sezeni = "d-" + UUID.randomUUID().toString().take(8)
        prepisy[sezeni] = java.util.Collections.synchronizedList(mutableListOf())
        JSONObject().put("sezeni", sezeni).put("jazyk", json().optString("jazyk", "cs"))
    }

    // 16 kHz mono 16-bit PCM: 32 000 bytes a second.
    post("/mobile/poznamky/prepis/{sezeni}/kus") {
        val kusy = prepisy[param("sezeni")] ?: throw StubServer.HttpError(404, "Sezení nenalezeno")
        val s = (parts["audio"]?.bytes?.size ?: 0) / 32_000.0
        kusy += s
        JSONObject().put("text", "(úsek ${kusy.size}: ${vterin(s)} s zvuku)").put("rozpracovane", "")
    }

    post("/mobile/poznamky/prepis/{sezeni}/konec") {
        val kusy = prepisy.remove(param("sezeni")) ?: throw StubServer.HttpError(404, "Sezení nenalezeno")
        val celkem = kusy.sum()
        val syrovy = "nadiktováno ${vterin(celkem)} s zvuku v ${kusy.size} úsecích"
        val text = if (json().optBoolean("ucesat")) "Nadiktováno ${vterin(celkem)} s zvuku." else syrovy
        JSONObject().put("text", text).put("syrovy", syrovy).put("poznamka", "")
    }

    // The app records AAC at 48 kbit/s, so the length is estimated from the size.
    post("/mobile/poznamky/schuzka") {
        val bajty = parts["audio"]?.bytes?.size ?: 0
        val s = bajty * 8 / 48_000.0
        val kdy = LocalDateTime.now().format(DateTimeFormatter.ofPattern("d. M. yyyy H:mm"))
        val prepis = "Záznam schůzky: $bajty bajtů, asi ${vterin(s)} s zvuku."
        val zapis = "# Zápis ze schůzky $kdy\n\n## Body\n- $prepis\n\n## Úkoly\n- Projít zápis a doplnit úkoly."
        val p = nova(me.id, "Schůzka $kdy", zapis, "")
        JSONObject()
            .put("ok", true)
            .put("nazev", p.optString("nazev"))
            .put("text", zapis)
            .put("surovy_prepis", prepis)
            .put("zpracovano_llm", true)
            .put("poznamka", ven(p))
    }
}
