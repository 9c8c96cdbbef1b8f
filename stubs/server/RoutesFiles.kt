package stub.server

import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Files (hub roots, generated files) and Soubory. Each root is a real folder under tempRoot/files,
 * filled from data/files.json; both screens browse the same roots.
 */
internal fun StubServer.filesRoutes() {
    val seed = seed("files")
    val labels = linkedMapOf<String, String>()
    val rootDirs = linkedMapOf<String, File>()
    seed.optJSONArray("roots")?.objects()?.forEach { r ->
        val key = r.getString("key")
        val dir = File(tempRoot, "files/$key").apply { mkdirs() }
        labels[key] = r.optString("label", key)
        rootDirs[key] = dir
        r.optJSONObject("files")?.let { files ->
            files.keys().forEach { rel ->
                File(dir, rel).apply { parentFile.mkdirs() }.writeText(files.getString(rel))
            }
        }
    }
    val generated = seed.optJSONArray("generated")?.objects().orEmpty()

    fun rootsJson() = JSONObject().put("roots", jsonArrayOf(labels.map { (k, v) -> JSONObject().put("key", k).put("label", v) }))

    /** A path inside a root; anything that leaves the root is refused. */
    fun resolve(key: String?, rel: String?): File {
        val root = rootDirs[key.orEmpty()] ?: throw StubServer.HttpError(404, "Neznámý kořen: $key")
        val file = File(root, rel.orEmpty().trim('/')).canonicalFile
        if (!file.path.startsWith(root.canonicalPath)) throw StubServer.HttpError(400, "Cesta mimo kořen")
        return file
    }

    fun relOf(key: String, file: File): String = file.canonicalFile.relativeTo(rootDirs.getValue(key).canonicalFile).invariantSeparatorsPath

    fun children(key: String, dir: File): List<File> {
        if (!dir.isDirectory) throw StubServer.HttpError(404, "Složka neexistuje")
        return dir.listFiles().orEmpty().sortedBy { it.name }
    }

    /** Text files are previewed; a file with a NUL byte counts as binary and has no preview. */
    fun textOf(file: File): String? = file.readBytes().takeIf { 0.toByte() !in it }?.decodeToString()

    // --- Files: hub ---

    get("/mobile/files/hub/roots") { JSONObject().put("overview", rootsJson()) }

    get("/mobile/files/hub/list") {
        val key = q("root").orEmpty()
        val dir = resolve(key, q("path"))
        val entries = children(key, dir).map { f ->
            JSONObject()
                .put("name", f.name)
                .put("path", relOf(key, f))
                .put("is_dir", f.isDirectory)
                .apply { if (f.isFile) put("size_bytes", f.length()) }
                .put("modified_at", Instant.ofEpochMilli(f.lastModified()).toString())
        }
        JSONObject().put("listing", JSONObject().put("root_key", key).put("path", relOf(key, dir)).put("entries", jsonArrayOf(entries)))
    }

    get("/mobile/files/hub/read") {
        val file = resolve(q("root"), q("path"))
        if (!file.isFile) throw StubServer.HttpError(404, "Soubor neexistuje")
        JSONObject().put("preview", textOf(file)?.take(20_000) ?: "")
    }

    // --- Files: generated ---

    get("/mobile/files/generated") {
        JSONObject().put("items", jsonArrayOf(generated.map { g ->
            JSONObject().put("id", g.getString("id")).put("title", g.optString("title"))
                .put("path", g.optString("path")).put("kind", g.optString("kind")).put("updated_at", g.optString("updated_at"))
        }))
    }

    get("/mobile/files/generated/{id}") {
        val g = generated.firstOrNull { it.getString("id") == param("id") } ?: throw StubServer.HttpError(404, "Soubor nenalezen")
        val content = g.optString("content")
        JSONObject().put("entry", JSONObject()
            .put("id", g.getString("id")).put("title", g.optString("title")).put("path", g.optString("path"))
            .put("kind", g.optString("kind")).put("mime_type", g.optString("mime_type"))
            .put("size_bytes", content.toByteArray().size).put("content_preview", content))
    }

    // --- Soubory ---

    get("/mobile/soubory/koreny") { rootsJson() }

    get("/mobile/soubory/vypis") {
        val key = q("koren").orEmpty()
        val items = children(key, resolve(key, q("cesta"))).map { f ->
            JSONObject().put("name", f.name).put("path", relOf(key, f)).put("is_dir", f.isDirectory).put("size", if (f.isFile) f.length() else 0L)
        }
        JSONObject().put("items", JSONArray(items))
    }

    get("/mobile/soubory/stahni") {
        val file = resolve(q("koren"), q("cesta"))
        if (!file.isFile) throw StubServer.HttpError(404, "Soubor neexistuje")
        file.readBytes()
    }

    post("/mobile/soubory/nahraj") {
        val key = parts["koren"]?.text.orEmpty()
        val part = parts["soubor"] ?: throw StubServer.HttpError(400, "Chybí soubor")
        val name = part.fileName?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: throw StubServer.HttpError(400, "Chybí jméno")
        val dir = resolve(key, parts["cesta"]?.text)
        if (!dir.isDirectory) throw StubServer.HttpError(404, "Složka neexistuje")
        val file = File(dir, name).apply { writeBytes(part.bytes) }
        JSONObject().put("ok", true).put("path", relOf(key, file))
    }

    post("/mobile/soubory/slozka") {
        val body = json()
        val key = body.optString("koren")
        val name = body.optString("nazev").trim('/')
        if (name.isBlank()) throw StubServer.HttpError(400, "Chybí název")
        val dir = resolve(key, listOf(body.optString("cesta").trim('/'), name).filter { it.isNotEmpty() }.joinToString("/"))
        if (dir.exists()) throw StubServer.HttpError(409, "Už existuje")
        dir.mkdirs()
        JSONObject().put("ok", true).put("path", relOf(key, dir))
    }

    post("/mobile/soubory/prejmenuj") {
        val body = json()
        val key = body.optString("koren")
        val source = resolve(key, body.optString("cesta"))
        if (!source.exists() || source == rootDirs[key]?.canonicalFile) throw StubServer.HttpError(404, "Položka neexistuje")
        val newName = body.optString("novy_nazev").trim('/')
        if (newName.isBlank()) throw StubServer.HttpError(400, "Chybí nový název")
        // A bare name stays in the same folder; a name with a slash is a path from the root.
        val target = if ('/' in newName) resolve(key, newName) else File(source.parentFile, newName)
        if (target.exists()) throw StubServer.HttpError(409, "Už existuje")
        if (!source.renameTo(target)) throw StubServer.HttpError(500, "Přejmenování selhalo")
        JSONObject().put("ok", true).put("path", relOf(key, target))
    }

    delete("/mobile/soubory/smaz") {
        val key = q("koren")
        val file = resolve(key, q("cesta"))
        if (!file.exists() || file == rootDirs[key.orEmpty()]?.canonicalFile) throw StubServer.HttpError(404, "Položka neexistuje")
        file.deleteRecursively()
        JSONObject().put("ok", true)
    }
}
