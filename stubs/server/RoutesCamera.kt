package stub.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONObject

/**
 * Cameras, NVR recordings and the edge fallback. The cameras are seed data (data/camera.json);
 * snapshots are small JPEGs generated in the camera's colour, the MJPEG stream a few such frames,
 * recordings the seed's segments on each of the last few days. The view mode is kept per user.
 */
internal fun StubServer.cameraRoutes() {
    val seed = seed("camera")
    val cameras = seed.optJSONArray("cameras")?.objects().orEmpty()
    val observations = seed.optJSONObject("observations") ?: JSONObject()
    val edge = seed.optJSONObject("edge") ?: JSONObject()
    val edgeCameras = edge.optJSONArray("cameras")?.objects().orEmpty()
    val nvr = seed.optJSONObject("nvr") ?: JSONObject()
    val viewModes = ConcurrentHashMap<String, String>()

    fun camera(id: String): JSONObject =
        cameras.firstOrNull { it.optString("camera_id") == id } ?: throw StubServer.HttpError(404, "Neznámá kamera: $id")

    /** A 160×90 frame in the camera's colour with a light bar whose position follows [frame]. */
    fun jpeg(color: String, frame: Int = 0): ByteArray {
        val img = BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.decode(color)
        g.fillRect(0, 0, 160, 90)
        g.color = Color.WHITE
        g.fillRect((frame * 37) % 150, 70, 10, 10)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }

    fun jpegRes(bytes: ByteArray) = StubServer.Res(200, "image/jpeg", bytes)

    /** Three frames as multipart/x-mixed-replace, closed by the final boundary. */
    fun mjpeg(color: String): StubServer.Res {
        val out = ByteArrayOutputStream()
        repeat(3) { i ->
            val frame = jpeg(color, i)
            out.write("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: ${frame.size}\r\n\r\n".toByteArray())
            out.write(frame)
            out.write("\r\n".toByteArray())
        }
        out.write("--frame--\r\n".toByteArray())
        return StubServer.Res(200, "multipart/x-mixed-replace; boundary=frame", out.toByteArray())
    }

    fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** A camera row without the stand-in's own colour field. */
    fun row(cam: JSONObject): JSONObject = JSONObject(cam.toString()).apply { remove("color") }

    // --- phone API ---

    get("/mobile/cameras/view-mode") {
        JSONObject().put("mode", viewModes[me.id] ?: seed.optString("view_mode", "internal_only"))
    }

    put("/mobile/cameras/view-mode") {
        val mode = json().optString("mode").trim()
        if (mode !in setOf("internal_only", "server_only")) throw StubServer.HttpError(400, "Neznámý režim: $mode")
        viewModes[me.id] = mode
        JSONObject().put("ok", true).put("mode", mode)
    }

    get("/mobile/cameras") { JSONObject().put("items", jsonArrayOf(cameras.map(::row))) }

    // Only the server's own cameras have a snapshot here; remote ones come through the proxy.
    get("/mobile/cameras/snapshots") {
        val ids = q("ids").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        val items = ids.mapNotNull { id -> cameras.firstOrNull { it.optString("camera_id") == id && !it.has("server_id") } }
            .map { JSONObject().put("camera_id", it.getString("camera_id")).put("image_base64", b64(jpeg(it.getString("color")))) }
        JSONObject().put("items", jsonArrayOf(items))
    }

    post("/mobile/cameras/sync-remote") {
        JSONObject().put("ok", true).put("synced", cameras.count { it.has("server_id") })
    }

    get("/mobile/cameras/{id}") {
        val cam = camera(param("id"))
        val detail = row(cam).put("snapshot", JSONObject().put("image_base64", b64(jpeg(cam.getString("color")))))
        JSONObject().put("camera", detail)
    }

    get("/mobile/cameras/{id}/observations") {
        camera(param("id"))
        JSONObject().put("items", observations.optJSONArray(param("id")) ?: jsonArrayOf(emptyList()))
    }

    get("/core/cameras") { JSONObject().put("cameras", jsonArrayOf(cameras.map(::row))) }

    // --- media paths the app builds itself (CameraMediaResolver) ---

    get("/vision/frame/{file}") { jpegRes(jpeg(camera(param("file").removeSuffix(".jpg")).getString("color"))) }

    get("/vision/stream/{id}") { mjpeg(camera(param("id")).getString("color")) }

    fun remote(serverId: String, remoteId: String): JSONObject =
        cameras.firstOrNull { it.optString("server_id") == serverId && it.optString("remote_camera_id") == remoteId }
            ?: throw StubServer.HttpError(404, "Neznámá vzdálená kamera")

    get("/cameras/remote-proxy/snapshot/{server}/{camera}") { jpegRes(jpeg(remote(param("server"), param("camera")).getString("color"))) }

    get("/cameras/remote-proxy/mjpeg/{server}/{camera}") { mjpeg(remote(param("server"), param("camera")).getString("color")) }

    // --- NVR: the seed's segments on each of the last days_back days ---

    fun recordedDays(): List<LocalDate> = (0 until nvr.optInt("days_back", 3)).map { LocalDate.now().minusDays(it.toLong()) }

    fun recordedDay(cameraId: String, date: String?): LocalDate {
        camera(cameraId)
        return recordedDays().firstOrNull { it.toString() == date } ?: throw StubServer.HttpError(404, "Den bez záznamu: $date")
    }

    get("/mobile/nvr/cameras/{id}/days") {
        camera(param("id"))
        val month = q("month").orEmpty()
        JSONObject().put("days", jsonArrayOf(recordedDays().map { it.toString() }.filter { it.startsWith(month) }.sorted()))
    }

    get("/mobile/nvr/cameras/{id}/segments") {
        val day = recordedDay(param("id"), q("date"))
        val segments = nvr.optJSONArray("segments")?.objects().orEmpty()
            .map { JSONObject(it.toString()).put("klic", "$day/${it.getString("od")}") }
        JSONObject().put("segments", jsonArrayOf(segments))
    }

    get("/mobile/nvr/cameras/{id}/motion") {
        recordedDay(param("id"), q("date"))
        JSONObject().put("pohyb", nvr.optJSONArray("pohyb") ?: jsonArrayOf(emptyList()))
    }

    // Not a real video: the stand-in only checks that the key names a recorded segment.
    get("/mobile/nvr/cameras/{id}/media") {
        val klic = q("klic").orEmpty()
        recordedDay(param("id"), klic.substringBefore('/'))
        StubServer.Res(200, "video/mp4", "stand-in recording $klic".toByteArray())
    }

    // --- the fallback edge server, served on /edge with its own token ---

    fun edgeCamera(id: String, token: String?): JSONObject {
        if (token != edge.optString("token")) throw StubServer.HttpError(401, "Špatný token edge")
        return edgeCameras.firstOrNull { it.optString("camera_id") == id } ?: throw StubServer.HttpError(404, "Neznámá kamera")
    }

    get("/edge/cameras", auth = false) {
        if (q("token") != edge.optString("token")) throw StubServer.HttpError(401, "Špatný token edge")
        JSONObject().put("cameras", jsonArrayOf(edgeCameras.map(::row)))
    }

    get("/edge/snapshot/{id}", auth = false) { jpegRes(jpeg(edgeCamera(param("id"), q("token")).getString("color"))) }

    get("/edge/mjpeg/{id}", auth = false) { mjpeg(edgeCamera(param("id"), q("token")).getString("color")) }
}
