/*
 * Stand-in for the app's own home server (not rebuilt here): a plain HTTP server on the JDK's
 * com.sun.net.httpserver that answers every path MobileApi calls, keeps what the app sends in
 * memory and seeds the rest from the JSON files in stubs/server/data. Where the real server would
 * think or drive a device, it answers plainly from its input.
 */
package stub.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class StubServer(private val dataDir: File = findDataDir()) {

    class User(val id: String, val username: String, val password: String, val json: JSONObject) {
        val isAdmin: Boolean get() = json.optJSONObject("capabilities")?.optBoolean("system") == true
    }

    class Part(val name: String, val fileName: String?, val contentType: String?, val bytes: ByteArray) {
        val text: String get() = bytes.decodeToString()
    }

    /** One request; [user] is the token's user (null only on routes without auth). */
    class Req(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
        val user: User?,
        val params: Map<String, String>,
    ) {
        val me: User get() = user ?: throw HttpError(401, "Nepřihlášen")
        fun q(name: String): String? = query[name]
        fun param(name: String): String = params[name] ?: ""
        fun json(): JSONObject = if (body.isEmpty()) JSONObject() else JSONObject(body.decodeToString())
        val parts: Map<String, Part> by lazy { parseMultipart(headers["content-type"].orEmpty(), body) }
    }

    class Res(val status: Int, val contentType: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    class HttpError(val status: Int, val detail: String) : RuntimeException(detail)

    private class Route(val method: String, val regex: Regex, val names: List<String>, val auth: Boolean, val handler: Req.() -> Any?)

    private val routes = mutableListOf<Route>()
    val users = ConcurrentHashMap<String, User>()
    val tokens = ConcurrentHashMap<String, User>()
    /** Messenger key backups by user id ({has_backup, blob}). */
    val keyBackups = ConcurrentHashMap<String, JSONObject>()
    /** Clears the messenger's state back to its seed (tests share one server); set by messengerRoutes. */
    var resetMessenger: () -> Unit = {}
    /** Organizer events, kept by RoutesOrganizer; the notes routes add calendar tasks to them. */
    val organizerEvents: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    /** Every request seen, "METHOD path", for tests that check what reached the server. */
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    /** Runs before each request is answered, with "METHOD path?query"; a test may hold a request there. */
    @Volatile var beforeAnswer: (String) -> Unit = {}
    private var server: HttpServer? = null
    private var pool: java.util.concurrent.ExecutorService? = null

    val port: Int get() = server?.address?.port ?: 0
    val origin: String get() = "http://127.0.0.1:$port"

    /** Seed data of one area: data/<name>.json, or an empty object. */
    fun seed(name: String): JSONObject =
        File(dataDir, "$name.json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()

    val tempRoot: File by lazy { kotlin.io.path.createTempDirectory("stub-server").toFile() }

    init {
        coreRoutes()
        homeRoutes()
        settingsRoutes()
        syncRoutes()
        chatRoutes()
        contentRoutes()
        messengerRoutes()
        cameraRoutes()
        organizerRoutes()
        notesRoutes()
        filesRoutes()
        tradingRoutes()
        moduleRoutes()
        householdRoutes()
    }

    fun get(path: String, auth: Boolean = true, handler: Req.() -> Any?) = add("GET", path, auth, handler)
    fun post(path: String, auth: Boolean = true, handler: Req.() -> Any?) = add("POST", path, auth, handler)
    fun put(path: String, auth: Boolean = true, handler: Req.() -> Any?) = add("PUT", path, auth, handler)
    fun delete(path: String, auth: Boolean = true, handler: Req.() -> Any?) = add("DELETE", path, auth, handler)

    /** `path` may hold `{name}` segments, read back with [Req.param]. */
    private fun add(method: String, path: String, auth: Boolean, handler: Req.() -> Any?) {
        val names = mutableListOf<String>()
        val pattern = Regex("\\{(\\w+)}").replace(Regex.escapeReplacement(path)) { m ->
            names += m.groupValues[1]
            "([^/]+)"
        }
        routes += Route(method, Regex(pattern), names, auth, handler)
    }

    fun start(port: Int = 0): StubServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool().also { pool = it }
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
    }

    fun userByName(username: String): User? = users.values.firstOrNull { it.username == username }

    fun newToken(user: User): String = UUID.randomUUID().toString().also { tokens[it] = user }

    private fun handle(ex: HttpExchange) {
        val res = try {
            dispatch(ex)
        } catch (e: HttpError) {
            jsonRes(e.status, JSONObject().put("detail", e.detail))
        } catch (e: Exception) {
            jsonRes(500, JSONObject().put("detail", e.toString()))
        }
        res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
        ex.responseHeaders.add("Content-Type", res.contentType)
        ex.sendResponseHeaders(res.status, if (res.body.isEmpty()) -1 else res.body.size.toLong())
        if (res.body.isNotEmpty()) ex.responseBody.use { it.write(res.body) }
        ex.close()
    }

    private fun dispatch(ex: HttpExchange): Res {
        val path = ex.requestURI.rawPath
        log += "${ex.requestMethod} $path"
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val body = ex.requestBody.readBytes()
        beforeAnswer("${ex.requestMethod} ${ex.requestURI}")
        val token = headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val user = token?.let { tokens[it] } ?: query["token"]?.let { tokens[it] }
        for (r in routes) {
            if (r.method != ex.requestMethod) continue
            val m = r.regex.matchEntire(path) ?: continue
            if (r.auth && user == null) throw HttpError(401, "Nepřihlášen")
            val params = r.names.zip(m.groupValues.drop(1)).associate { (k, v) -> k to URLDecoder.decode(v, "UTF-8") }
            return toRes(r.handler(Req(ex.requestMethod, path, query, headers, body, user, params)))
        }
        throw HttpError(404, "Neznámá cesta: ${ex.requestMethod} $path")
    }

    private fun toRes(value: Any?): Res = when (value) {
        is Res -> value
        is JSONObject -> jsonRes(200, value)
        is ByteArray -> Res(200, "application/octet-stream", value)
        null, Unit -> jsonRes(200, JSONObject().put("ok", true))
        else -> jsonRes(200, JSONObject().put("ok", true).put("result", value))
    }

    companion object {
        fun jsonRes(status: Int, json: JSONObject) = Res(status, "application/json; charset=utf-8", json.toString().toByteArray())

        fun findDataDir(): File = listOf("stubs/server/data", "../stubs/server/data").map(::File).firstOrNull { it.isDirectory }
            ?: File("stubs/server/data")

        fun parseMultipart(contentType: String, body: ByteArray): Map<String, Part> {
            val boundary = contentType.substringAfter("boundary=", "").trim('"')
            if (boundary.isEmpty()) return emptyMap()
            val text = String(body, Charsets.ISO_8859_1)
            return text.split("--$boundary").mapNotNull { chunk ->
                val headerEnd = chunk.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: return@mapNotNull null
                val head = chunk.substring(0, headerEnd)
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
                val fileName = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val type = Regex("(?i)content-type:\\s*(\\S+)").find(head)?.groupValues?.get(1)
                val data = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
                name to Part(name, fileName, type, data.toByteArray(Charsets.ISO_8859_1))
            }.toMap()
        }

        /** Runs the stand-in on its own: `main [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer().start(args.firstOrNull()?.toIntOrNull() ?: 8765)
            println("stand-in server at ${s.origin}")
        }
    }
}

fun jsonArrayOf(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
