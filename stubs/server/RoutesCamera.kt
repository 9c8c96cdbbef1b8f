package stub.server

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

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

    plochaRoutes(seed.optJSONObject("plocha") ?: JSONObject())
}

/**
 * Remote desktop: the stand-in plays the PC. A session gets a peer of the org.webrtc stand-in with
 * a screen track and the control data channel; its offer (with the screen size as a framesize
 * line) and candidate wait for the viewer's poll, the viewer's answer connects the two peers in
 * this process, and every command the channel carries is recorded and listed on GET povely.
 */
private fun StubServer.plochaRoutes(seed: JSONObject) {
    val stroje = seed.optJSONArray("stroje")?.objects().orEmpty()
    val rozliseni = seed.optString("rozliseni", "1920-1080")

    class Sezeni(val id: String, val stroj: String, val userId: String) {
        @Volatile var stav = "bezi"
        @Volatile var odpoved = false
        var peer: PeerConnection? = null
        val signaly = mutableListOf<JSONObject>()
        val povely: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
        val kandidatu = java.util.concurrent.atomic.AtomicInteger()

        fun signal(typ: String, data: JSONObject) = synchronized(signaly) {
            signaly += JSONObject().put("seq", signaly.size + 1).put("typ", typ).put("data", data)
        }

        fun konec(novyStav: String) {
            stav = novyStav
            runCatching { peer?.close() }
        }

        fun json() = JSONObject().put("sezeni", id).put("stroj", stroj).put("stav", stav).put("odpoved", odpoved)
            .put("kandidatu", kandidatu.get()).put("povely", jsonArrayOf(synchronized(povely) { povely.toList() }))
    }

    val sezeni = ConcurrentHashMap<String, Sezeni>()
    val factory = PeerConnectionFactory.builder().createPeerConnectionFactory()

    fun najdi(id: String?, user: StubServer.User): Sezeni =
        sezeni[id.orEmpty()]?.takeIf { it.userId == user.id } ?: throw StubServer.HttpError(404, "Neznámé sezení")

    fun spust(s: Sezeni) {
        val peer = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(emptyList()),
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate?) {
                    val c = candidate ?: return
                    s.signal("candidate", JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
                }
            },
        ) ?: throw StubServer.HttpError(500, "WebRTC se nespustilo")
        s.peer = peer
        peer.addTrack(VideoTrack("obrazovka-${s.id}"), listOf("plocha"))
        val kanal = peer.createDataChannel("ovladani", DataChannel.Init())
        kanal.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previousAmount: Long) {}
            override fun onStateChange() {}
            override fun onMessage(buffer: DataChannel.Buffer) {
                val bajty = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                runCatching { JSONObject(bajty.decodeToString()) }.getOrNull()?.let { s.povely += it }
            }
        })
        val nic = object : SdpObserver {
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onSetSuccess() {}
            override fun onCreateFailure(error: String?) {}
            override fun onSetFailure(error: String?) {}
        }
        peer.createOffer(object : SdpObserver by nic {
            override fun onCreateSuccess(sdp: SessionDescription?) {
                val popis = sdp?.description ?: return
                // The PC's screen size sits under its video line, where the viewer reads it.
                val sVelikosti = popis.split("\r\n").joinToString("\r\n") {
                    if (it.startsWith("m=video")) "$it\r\na=framesize:96 $rozliseni" else it
                }
                s.signal("offer", JSONObject().put("type", "offer").put("sdp", sVelikosti))
                peer.setLocalDescription(nic, sdp)
            }
        }, MediaConstraints())
    }

    get("/mobile/plocha/stroje") { JSONObject().put("stroje", jsonArrayOf(stroje)) }

    post("/mobile/plocha/zadej") {
        val id = json().optString("stroj")
        val stroj = stroje.firstOrNull { it.optString("id") == id } ?: return@post JSONObject().put("duvod", "Počítač $id se nehlásí")
        if (!stroj.optBoolean("online", true)) return@post JSONObject().put("duvod", "${stroj.optString("nazev")} je vypnutý")
        // One viewer per computer: an older session is taken over.
        sezeni.values.filter { it.stroj == id && it.stav == "bezi" }.forEach { it.konec("nahrazeno") }
        val s = Sezeni(java.util.UUID.randomUUID().toString(), id, me.id)
        sezeni[s.id] = s
        spust(s)
        JSONObject().put("sezeni", s.id)
    }

    post("/mobile/plocha/signal") {
        val body = json()
        val s = najdi(body.optString("sezeni"), me)
        val data = body.optJSONObject("data") ?: JSONObject()
        when (body.optString("typ")) {
            "answer" -> {
                s.odpoved = true
                s.peer?.setRemoteDescription(object : SdpObserver {
                    override fun onCreateSuccess(sdp: SessionDescription?) {}
                    override fun onSetSuccess() {}
                    override fun onCreateFailure(error: String?) {}
                    override fun onSetFailure(error: String?) {}
                }, SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")))
            }
            "candidate" -> {
                s.kandidatu.incrementAndGet()
                s.peer?.addIceCandidate(IceCandidate(data.optString("sdpMid"), data.optInt("sdpMLineIndex"), data.optString("candidate")))
            }
            else -> throw StubServer.HttpError(400, "Neznámý signál")
        }
        JSONObject().put("ok", true)
    }

    get("/mobile/plocha/signaly") {
        val s = sezeni[q("sezeni").orEmpty()] ?: return@get JSONObject().put("stav", "konec").put("signaly", JSONArray())
        // Signals go to the viewer only; the PC's own side is this stand-in.
        val po = q("po")?.toIntOrNull() ?: 0
        val nove = if (q("role") == "divak") synchronized(s.signaly) { s.signaly.filter { it.getInt("seq") > po } } else emptyList()
        JSONObject().put("stav", s.stav).put("signaly", jsonArrayOf(nove))
    }

    post("/mobile/plocha/konec") {
        sezeni[json().optString("sezeni")]?.takeIf { it.userId == me.id }?.konec("konec")
        JSONObject().put("ok", true)
    }

    /** What the PC received: the user's sessions with their state and recorded commands. */
    get("/mobile/plocha/povely") {
        JSONObject().put("sezeni", jsonArrayOf(sezeni.values.filter { it.userId == me.id }.map { it.json() }))
    }
}
