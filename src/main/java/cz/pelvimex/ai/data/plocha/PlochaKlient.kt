/*
 * Lets the app view and control a remote computer's screen over WebRTC, acting as the viewer side
 * of a session the server brokers. pripoj asks the server for a session, builds a PeerConnection
 * and starts a polling thread that fetches signals every 800 ms past a cursor. When the polling
 * thread gets the computer's offer, it sends back an answer, and ICE candidates flow both ways.
 * The incoming video track is drawn into plocha, while klik, kolecko, text and klavesa send JSON
 * commands over the data channel the computer opens. sezeni, kurzor and spojeni are shared by the
 * connect thread, the polling thread and the WebRTC callbacks, and ukonci clears them all so the
 * next pripoj starts fresh.
 */
package cz.pelvimex.ai.data.plocha

import android.content.Context
import cz.pelvimex.ai.data.api.MobileApi
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

// Klient vzdálené plochy přes WebRTC: z počítače přichází obraz,
// povely myši a klávesnice jdou datovým kanálem. Signalizace
// (nabídka, odpověď, kandidáti) se předává přes server.
class PlochaKlient(private val api: MobileApi, private val kontext: Context) {

    /**
     * A single EGL context serves both codec factories and is handed to the renderer through
     * eglProstredi, so decoding and drawing share it.
     */
    private val egl = EglBase.create()
    private var tovarna: PeerConnectionFactory? = null
    private var spojeni: PeerConnection? = null
    private var kanal: DataChannel? = null
    private var stopa: VideoTrack? = null
    /**
     * A blank value means no active session, and the polling loop stops once it becomes blank.
     */
    private var sezeni: String = ""
    /**
     * Highest signal seq seen so far, sent to the server so each poll returns only newer signals.
     */
    private var kurzor = 0
    /**
     * Volatile because ukonci writes it from the UI thread while the polling thread reads it.
     */
    @Volatile private var bezi = false
    private var vlakno: Thread? = null
    @Volatile private var nabidkaPrisla = false

    /** Kam se má vykreslit obraz. */
    var plocha: SurfaceViewRenderer? = null
        set(v) {
            field = v
            // Covers a renderer assigned after the track arrived; if it comes earlier, onTrack
            // attaches it instead.
            if (v != null) {
                runCatching { stopa?.addSink(v) }
            }
        }

    fun eglProstredi(): EglBase.Context = egl.eglBaseContext

    /** Seznam počítačů, ke kterým se dá připojit. */
    fun stroje(): List<JSONObject> {
        // A null response yields an empty list, and array entries that are not objects are
        // skipped.
        val odp = api.plochaStroje() ?: return emptyList()
        val a = odp.optJSONArray("stroje") ?: JSONArray()
        return (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    }

    /**
     * Runs only once per instance; later calls reuse the existing factory.
     */
    private fun zajistiTovarnu() {
        if (tovarna != null) return
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(kontext.applicationContext)
                .createInitializationOptions()
        )
        tovarna = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
    }

    private fun ledoveServery(): List<PeerConnection.IceServer> {
        val lista = mutableListOf<PeerConnection.IceServer>()
        // The same TURN config the calls use; a failed request falls back to public STUN below.
        val cfg = runCatching { api.getTurnConfig() }.getOrNull()
        val servery = cfg?.optJSONArray("ice_servers") ?: JSONArray()
        for (i in 0 until servery.length()) {
            val s = servery.optJSONObject(i) ?: continue
            // Adresa je v "urls", jinak v "url".
            val adresa = s.optString("urls").ifBlank { s.optString("url") }
            if (adresa.isBlank()) continue
            val stavba = PeerConnection.IceServer.builder(adresa)
            // optString returns an empty string for a missing key, so servers without credentials
            // get neither setter.
            if (s.optString("username").isNotBlank()) stavba.setUsername(s.optString("username"))
            if (s.optString("credential").isNotBlank()) stavba.setPassword(s.optString("credential"))
            lista.add(stavba.createIceServer())
        }
        if (lista.isEmpty()) {
            // Bez nastavených serverů se použije veřejný STUN od Googlu.
            lista.add(PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer())
        }
        return lista
    }

    /**
     * Požádá server o sezení s počítačem a naváže spojení.
     * naStav(ok, duvod) — ok=true po příchodu obrazu, jinak důvod, proč se to nepovedlo.
     */
    fun pripoj(strojId: String, naStav: (ok: Boolean, duvod: String?) -> Unit) {
        Thread {
            // Runs on its own thread because Android forbids network calls on the UI thread.
            val odp = api.plochaZadej(strojId)
            val noveSezeni = odp?.optString("sezeni").orEmpty()
            if (noveSezeni.isBlank()) {
                naStav(false, odp?.optString("duvod").orEmpty().ifBlank { "počítač se neozval" })
                return@Thread
            }
            sezeni = noveSezeni
            // Reset so the new session's signals are read from the beginning.
            kurzor = 0

            zajistiTovarnu()
            val f = tovarna ?: run { naStav(false, "WebRTC se nespustilo"); return@Thread }
            val cfg = PeerConnection.RTCConfiguration(ledoveServery()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            }
            // These callbacks run on WebRTC threads, and each local candidate is posted to the
            // server as the viewer.
            spojeni = f.createPeerConnection(cfg, object : PrazdnyPozorovatelPlochy() {
                override fun onIceCandidate(c: IceCandidate?) {
                    if (c == null) return
                    api.plochaSignal(sezeni, "divak", "candidate", JSONObject()
                        .put("candidate", c.sdp)
                        .put("sdpMid", c.sdpMid)
                        .put("sdpMLineIndex", c.sdpMLineIndex))
                }
                override fun onDataChannel(d: DataChannel?) {
                    // The computer creates the data channel, so commands are dropped until this
                    // callback stores it.
                    if (d != null) kanal = d
                }
                override fun onTrack(prijemce: RtpTransceiver?) {
                    val s = prijemce?.receiver?.track()
                    if (s is VideoTrack) {
                        stopa = s
                        plocha?.let { s.addSink(it) }
                        // Success is reported only when a video track arrives, not when the
                        // connection itself is created.
                        naStav(true, null)
                    }
                }
            })

            // Polling starts immediately, because the computer's offer can only arrive through it.
            spustSledovani(naStav)
        }.start()
    }

    private fun spustSledovani(naStav: (Boolean, String?) -> Unit) {
        bezi = true
        nabidkaPrisla = false
        val zacatek = System.currentTimeMillis()
        vlakno = Thread {
            while (bezi && sezeni.isNotBlank()) {
                val odp = api.plochaSignaly(sezeni, "divak", kurzor)
                val stav = odp?.optString("stav").orEmpty()
                if (stav == "konec" || stav == "nahrazeno") {
                    // Sezení ukončila druhá strana nebo ho převzal někdo jiný.
                    naStav(false, "Sezení skončilo — druhá strana ho ukončila nebo o počítač požádal někdo jiný.")
                    ukonci()
                    break
                }
                val a = odp?.optJSONArray("signaly") ?: JSONArray()
                for (i in 0 until a.length()) {
                    val s = a.optJSONObject(i) ?: continue
                    // maxOf keeps the cursor from moving back: signals with seq 5 then 3 leave it
                    // at 5.
                    kurzor = maxOf(kurzor, s.optInt("seq"))
                    zpracuj(s, naStav)
                }
                // Počítač do 45 s neposlal nabídku.
                if (!nabidkaPrisla && System.currentTimeMillis() - zacatek > 45_000) {
                    naStav(false, "Počítač do 45 s neposlal nabídku obrazovky. Je na něm SENTRA spuštěná a aktuální (1.0.225+)? Zkuste to znovu.")
                    ukonci()
                    break
                }
                Thread.sleep(800)
            }
        }.apply { start() }
    }

    private fun zpracuj(s: JSONObject, naStav: (Boolean, String?) -> Unit) {
        // spojeni is set before polling starts, so it is null here only after ukonci.
        val p = spojeni ?: return
        val data = s.optJSONObject("data") ?: JSONObject()
        when (s.optString("typ")) {
            "offer" -> {
                nabidkaPrisla = true
                // The offer stops the 45 s wait, so a failed step reports its reason instead.
                val selhani: (String?) -> Unit = { chyba -> naStav(false, "Obraz počítače se nepodařilo přijmout: ${chyba ?: "chyba WebRTC"}") }
                // The steps are chained: remote offer, then createAnswer, then local description.
                // The answer is posted without waiting for setLocalDescription to succeed.
                p.setRemoteDescription(object : PrazdneSdpPlochy(selhani) {
                    override fun onSetSuccess() {
                        p.createAnswer(object : PrazdneSdpPlochy(selhani) {
                            override fun onCreateSuccess(sdp: SessionDescription?) {
                                val loc = sdp ?: return
                                p.setLocalDescription(PrazdneSdpPlochy(selhani), loc)
                                api.plochaSignal(sezeni, "divak", "answer", JSONObject()
                                    .put("type", "answer").put("sdp", loc.description))
                            }
                        }, MediaConstraints())
                    }
                }, SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")))
            }
            "candidate" -> {
                // A missing sdpMLineIndex becomes 0 through optInt.
                p.addIceCandidate(IceCandidate(
                    data.optString("sdpMid"),
                    data.optInt("sdpMLineIndex"),
                    data.optString("candidate")))
            }
            "konec" -> { naStav(false, "druhá strana ukončila sdílení"); ukonci() }
            "chyba" -> { naStav(false, data.optString("duvod").ifBlank { "počítač sdílení nezačal" }); ukonci() }
        }
    }

    // ── ovládání ──
    // Povely jdou datovým kanálem, odděleně od videa.

    private fun posli(povel: JSONObject) {
        val k = kanal ?: return
        // A command sent before the channel opens is dropped, not queued.
        if (k.state() != DataChannel.State.OPEN) return
        val bajty = povel.toString().toByteArray(StandardCharsets.UTF_8)
        // binary=false makes this a text message carrying the JSON as UTF-8.
        k.send(DataChannel.Buffer(ByteBuffer.wrap(bajty), false))
    }

    fun klik(x: Float, y: Float, tlacitko: String, dvojklik: Boolean = false) {
        posli(JSONObject().put("druh", "klik")
            .put("x", x.coerceIn(0f, 1f)).put("y", y.coerceIn(0f, 1f))
            .put("tlacitko", tlacitko).put("dvojklik", dvojklik))
    }

    fun kolecko(smer: Int) {
        // The direction is sent as given, with no clamping.
        posli(JSONObject().put("druh", "kolecko").put("smer", smer))
    }

    fun text(t: String) {
        posli(JSONObject().put("druh", "text").put("text", t))
    }

    fun klavesa(k: String) {
        posli(JSONObject().put("druh", "klavesa").put("klavesa", k))
    }

    fun ukonci() {
        bezi = false
        // The server call gets its own thread: the screen calls this on the UI thread, where
        // Android refuses network access, so the PC would never hear of the end.
        val konciciSezeni = sezeni
        if (konciciSezeni.isNotBlank()) Thread { runCatching { api.plochaKonec(konciciSezeni) } }.start()
        val s = stopa; val cil = plocha
        // Detaching the renderer stops frames reaching a view that may be reused by the next
        // session.
        if (s != null && cil != null) runCatching { s.removeSink(cil) }
        stopa = null
        runCatching { kanal?.close() }
        runCatching { spojeni?.close() }
        // Closing keeps the native connection; dispose frees it.
        runCatching { spojeni?.dispose() }
        // A blank sezeni also ends the polling loop, even if ukonci was called from that loop's
        // own thread.
        kanal = null; spojeni = null; sezeni = ""; kurzor = 0
    }
}
