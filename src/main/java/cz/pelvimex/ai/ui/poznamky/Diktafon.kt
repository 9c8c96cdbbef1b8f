package cz.pelvimex.ai.ui.poznamky

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.core.content.ContextCompat
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Diktafon poznámek: nahrává mikrofon (16 kHz, mono, 16 bit) po kusech, každý kus pošle k přepisu
 * a hotový text ukazuje živě ve [stav]. Mikrofon je jen jeden, proto jde o object a naráz běží
 * nejvýš jedno diktování (stav přežije i návrat do seznamu).
 */
object Diktafon {

    /** Co obrazovka ukazuje: hotové úseky, rozpracovaná věta, délka nahrávání a zda běží. */
    data class Stav(
        val hotove: String = "",
        val rozpracovane: String = "",
        val vterin: Int = 0,
        val bezi: Boolean = false,
    )

    private const val VZORKOVANI = 16_000
    // Čtyři vteřiny zvuku na kus: 16 000 vzorků × 2 bajty × 4.
    private const val KUS_BAJTU = VZORKOVANI * 2 * 4

    private val _stav = MutableStateFlow(Stav())
    val stav: StateFlow<Stav> = _stav.asStateFlow()

    private val rozsah = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var nahravac: AudioRecord? = null
    private var prace: Job? = null

    /**
     * Spustí nahrávání. [onKus] dostane PCM kusu a jeho pořadí a vrátí odpověď přepisu
     * ({text, rozpracovane}) nebo null; [onText] dostane po každém kusu celý dosud hotový text.
     * Vrátí false, když mikrofon nejde otevřít (chybí povolení, nahrává se už, zařízení odmítlo).
     */
    fun spust(
        kontext: Context,
        onKus: (ByteArray, Int) -> JSONObject?,
        onText: (String) -> Boolean,
    ): Boolean {
        if (nahravac != null) return false
        if (ContextCompat.checkSelfPermission(kontext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return false
        // getMinBufferSize answers a negative error code on devices without such a format, so a
        // tenth of a second is the floor.
        val buffer = maxOf(
            AudioRecord.getMinBufferSize(VZORKOVANI, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT),
            VZORKOVANI / 5,
        )
        val r = try {
            AudioRecord(MediaRecorder.AudioSource.MIC, VZORKOVANI, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, buffer)
        } catch (_: Exception) {
            return false
        }
        if (r.state != AudioRecord.STATE_INITIALIZED) {
            r.release()
            return false
        }
        try {
            r.startRecording()
        } catch (_: Exception) {
            r.release()
            return false
        }
        nahravac = r
        _stav.value = Stav(bezi = true)
        prace = rozsah.launch { nahravej(r, onKus, onText) }
        return true
    }

    /** Zastaví nahrávání a počká, až odejde poslední kus, takže přepis lze hned ukončit. */
    suspend fun zastav(kontext: Context) {
        val r = nahravac ?: return
        nahravac = null
        prace?.join()
        prace = null
        runCatching { r.stop() }
        r.release()
        _stav.update { it.copy(rozpracovane = "", bezi = false) }
    }

    private suspend fun nahravej(
        r: AudioRecord,
        onKus: (ByteArray, Int) -> JSONObject?,
        onText: (String) -> Boolean,
    ) {
        val zacatek = System.currentTimeMillis()
        val cteni = ByteArray(VZORKOVANI / 5)
        val kus = ByteArrayOutputStream()
        var poradi = 0
        var hotove = ""

        fun posli() {
            val odpoved = onKus(kus.toByteArray(), poradi++)
            kus.reset()
            val text = odpoved?.optString("text").orEmpty().trim()
            if (text.isNotEmpty()) {
                hotove = if (hotove.isEmpty()) text else "$hotove $text"
                onText(hotove)
            }
            _stav.update { it.copy(hotove = hotove, rozpracovane = odpoved?.optString("rozpracovane").orEmpty()) }
        }

        var celkem = 0L
        // zastav() clears nahravac; the read in progress still returns, then the loop ends.
        while (nahravac === r) {
            val precteno = r.read(cteni, 0, cteni.size)
            // A recorder that gives nothing (or an error code) is polled again shortly instead of
            // spinning; the length below still follows the clock.
            if (precteno > 0) kus.write(cteni, 0, precteno) else delay(100)
            // A device read blocks until the audio is there. One that answers at once (an
            // emulated recorder) is held to the clock, so chunks keep their real length.
            celkem += maxOf(precteno, 0)
            val napred = celkem * 1000 / (VZORKOVANI * 2) - (System.currentTimeMillis() - zacatek)
            if (napred > 0) delay(napred)
            _stav.update { it.copy(vterin = ((System.currentTimeMillis() - zacatek) / 1000).toInt()) }
            if (kus.size() >= KUS_BAJTU) posli()
        }
        // What was recorded after the last full chunk goes as the final one.
        if (kus.size() > 0) posli()
    }
}
