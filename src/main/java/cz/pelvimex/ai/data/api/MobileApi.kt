package cz.pelvimex.ai.data.api

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The app's only client of its own server. Every member blocks (callers wrap it in
 * `withContext(Dispatchers.IO)`) and throws [MobileApiException]: no connection is Offline, 401 is
 * Unauthorized, any other failing status is Http with the server's detail, a body that is not a
 * JSON object is Decode. The token is read on every request, so a new login needs no new client.
 */
class MobileApi(
    val origin: String,
    private val tokenProvider: () -> String?,
) {
    private val base = origin.trim().trimEnd('/')

    private val client: OkHttpClient = DuveraSentra.uprav(OkHttpClient.Builder())
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Mobile API path, e.g. `url("auth/me")`; null query values are left out. */
    fun url(path: String, vararg query: Pair<String, Any?>): String {
        val q = query.filter { it.second != null }
            .joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v.toString(), "UTF-8") }
        return "$base/mobile/${path.trimStart('/')}" + if (q.isEmpty()) "" else "?$q"
    }

    /** Path on the server's core API (studio, generation, ...). */
    fun coreUrl(path: String): String = "$base/core/${path.trimStart('/')}"

    /** Full URL for a path the server hands out (absolute URLs pass unchanged). */
    fun absoluteUrl(pathOrUrl: String): String =
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) pathOrUrl
        else "$base/${pathOrUrl.trimStart('/')}"

    /** Authorization headers for players and image loaders that fetch server URLs themselves. */
    fun authHeaders(): Map<String, String> =
        tokenProvider()?.takeIf { it.isNotBlank() }?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()

    fun getJson(url: String): JSONObject = parseJsonObject(execute(request(url).get()).decodeToString())

    /** POST of a JSON body; `pub = false` sends it without the session token. */
    fun postJson(url: String, body: JSONObject = JSONObject(), pub: Boolean = true): JSONObject =
        parseJsonObject(execute(request(url, pub).post(body.toString().toRequestBody(JSON))).decodeToString())

    fun putJson(url: String, body: JSONObject): JSONObject =
        parseJsonObject(execute(request(url).put(body.toString().toRequestBody(JSON))).decodeToString())

    fun deleteJson(url: String): JSONObject =
        parseJsonObject(execute(request(url).delete()).decodeToString())

    /** Multipart POST: plain fields plus one file part named [fileField]. */
    fun postMultipart(
        url: String,
        fields: Map<String, String>,
        fileField: String,
        fileName: String,
        mime: String,
        bytes: ByteArray,
    ): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (k, v) -> addFormDataPart(k, v) }
            addFormDataPart(fileField, fileName, bytes.toRequestBody(mime.toMediaType()))
        }.build()
        return parseJsonObject(execute(request(url).post(body)).decodeToString())
    }

    /** Raw bytes of a GET (files, images, audio). */
    fun getBytes(url: String): ByteArray = execute(request(url).get())

    fun postBytes(url: String, body: RequestBody): JSONObject =
        parseJsonObject(execute(request(url).post(body)).decodeToString())

    private fun request(url: String, withToken: Boolean = true): Request.Builder =
        Request.Builder().url(absoluteUrl(url)).apply {
            if (withToken) tokenProvider()?.takeIf { it.isNotBlank() }?.let { header("Authorization", "Bearer $it") }
        }

    private fun execute(builder: Request.Builder): ByteArray {
        val response = try {
            client.newCall(builder.build()).execute()
        } catch (_: IOException) {
            throw MobileApiException.Offline
        } catch (_: IllegalArgumentException) {
            throw MobileApiException.Offline
        }
        response.use {
            val bytes = try {
                it.body?.bytes() ?: ByteArray(0)
            } catch (_: IOException) {
                throw MobileApiException.Offline
            }
            if (it.code == 401) throw MobileApiException.Unauthorized
            if (!it.isSuccessful) {
                val text = bytes.decodeToString()
                throw MobileApiException.Http(it.code, parseErrorDetail(text, it.code).orEmpty())
            }
            return bytes
        }
    }

    // --- core: health and session ---

    /** True when the server answers /health; never throws. */
    fun health(): Boolean = try {
        execute(Request.Builder().url("$base/health").get())
        true
    } catch (_: Exception) {
        false
    }

    fun login(username: String, password: String): AuthProfile {
        val json = postJson(url("auth/login"), JSONObject().put("username", username).put("password", password), pub = false)
        return parseAuthProfile(json)
    }

    fun me(): AuthProfile = parseAuthProfile(getJson(url("auth/me")))

    fun logout() {
        postJson(url("auth/logout"))
    }

    fun getMessengerKeyBackup(): JSONObject = getJson(url("messenger/key-backup"))

    private fun parseAuthProfile(json: JSONObject) = AuthProfile(
        user = parseAuthUser(json),
        capabilities = parseCapabilities(json.optJSONObject("capabilities")),
        sessionToken = json.firstNonBlank("session_token", "token"),
    )

    // === AREA SECTIONS: each area adds its members below its own marker only ===

    // --- home, shell, devices (issue 5) ---

    // --- settings, notifications, update, push, location (issue 6) ---

    // --- sync, backup (issue 7) ---

    // --- chat, codegen, builder (issue 8) ---

    // --- content, studio (issue 9) ---

    // --- messenger, calls (issue 10) ---

    // --- cameras, nvr, plocha (issue 11) ---

    // --- organizer, meeting (issue 12) ---

    // --- notes (issue 13) ---

    // --- files, soubory (issue 14) ---

    // --- trading (issue 15) ---

    // --- household, learning, uceni, wellness, fleet, platform (issue 16) ---

    private companion object {
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
