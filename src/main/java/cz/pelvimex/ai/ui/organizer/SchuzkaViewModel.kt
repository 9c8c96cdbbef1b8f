/*
 * Records one meeting at a time and turns the server's reply into observable UI state.
 * prepniNahravani either starts a MediaRecorder writing an AAC file or, if one is running, hands
 * off to ukonciANahraj. ukonciANahraj frees the recorder, drops recordings under two seconds, and
 * otherwise uploads the bytes through MobileApi in a coroutine. The recorder, file and start time
 * are shared between these two calls, and nahrava and odesila tell the UI which phase is active.
 */
package cz.pelvimex.ai.ui.organizer

import android.app.Application
import android.media.MediaRecorder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import cz.pelvimex.ai.data.api.MobileApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Nahrávka ze schůzky: nahraje zvuk do cache, po zastavení ho pošle na server
 * k přepisu a zápisu a soubor pak smaže.
 */
class SchuzkaViewModel(app: Application, private val api: MobileApi) : AndroidViewModel(app) {

    /**
     * Non-null only between a successful start and the next stop; onCleared releases it if the
     * view model is destroyed mid-recording.
     */
    private var rekorder: MediaRecorder? = null
    private var soubor: File? = null
    private var zacatek = 0L

    /**
     * Private setters mean only this class changes UI state, and Compose recomposes on every
     * write.
     */
    var nahrava by mutableStateOf(false); private set
    var odesila by mutableStateOf(false); private set
    var hlaska by mutableStateOf<String?>(null); private set
    var chyba by mutableStateOf<String?>(null); private set
    var vysledek by mutableStateOf<String?>(null); private set

    /**
     * Syrový přepis, kdyby se zápis neudělal.
     */
    var surovyPrepis by mutableStateOf<String?>(null); private set

    fun prepniNahravani() {
        if (nahrava) {
            ukonciANahraj()
            return
        }
        // Clearing every message first keeps a new recording from showing the previous meeting's
        // result or error.
        chyba = null; hlaska = null; vysledek = null; surovyPrepis = null
        var r: MediaRecorder? = null
        try {
            // Naming each file by the current milliseconds keeps takes from overwriting each other
            // in the cache.
            val out = File(getApplication<Application>().cacheDir, "schuzka_${System.currentTimeMillis()}.m4a")
            r = MediaRecorder()
            // MediaRecorder needs the source, then format, then encoder and output file before
            // prepare(); a different order throws IllegalStateException.
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(48_000)
            r.setAudioSamplingRate(44_100)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            // These are set only after start() succeeds. A failed start releases the recorder and
            // leaves it null, and the next toggle tries to start again.
            rekorder = r
            soubor = out
            zacatek = System.currentTimeMillis()
            nahrava = true
        } catch (e: Exception) {
            try { r?.release() } catch (_: Throwable) {}
            chyba = "Mikrofon: ${e.message ?: "nejde nahrávat"}"
            nahrava = false
        }
    }

    private fun ukonciANahraj() {
        val r = rekorder ?: return
        try { r.stop() } catch (_: Throwable) {}
        try { r.release() } catch (_: Throwable) {}
        rekorder = null
        nahrava = false
        val out = soubor ?: return
        // Integer division truncates, so 1999 ms gives 1 s, which the check below rejects.
        val sekundy = ((System.currentTimeMillis() - zacatek) / 1000).toInt()

        if (sekundy < 2 || !out.exists()) {
            // Nahrávka kratší než 2 s se neposílá.
            out.delete()
            chyba = "Nahrávka byla kratší než dvě vteřiny — nic jsem neposílal."
            return
        }

        viewModelScope.launch {
            odesila = true
            // For example, 125 s is shown as 2 min 5 s.
            hlaska = "Posílám ${sekundy / 60} min ${sekundy % 60} s k přepisu…"
            try {
                // Reading the file and the network call both run on the IO dispatcher so the main
                // thread is not blocked.
                val bajty = withContext(Dispatchers.IO) { out.readBytes() }
                val odpoved = withContext(Dispatchers.IO) { api.poznamkaZeSchuzky(bajty) }

                // optString returns an empty string for a missing key, so a missing or blank text
                // falls back to nazev.
                vysledek = odpoved.optString("text").ifBlank { odpoved.optString("nazev") }
                surovyPrepis = odpoved.optString("surovy_prepis").ifBlank { null }
                hlaska = if (odpoved.optBoolean("zpracovano_llm", false)) {
                    "Hotovo — zápis i s body a úkoly je v poznámkách."
                } else {
                    "Zápis se neudělal, model neodpověděl. Uložil jsem syrový přepis, ten se neztratí."
                }
            } catch (e: Exception) {
                chyba = e.message ?: "Schůzku se nepodařilo odeslat."
            } finally {
                odesila = false
                // Deleted after success and failure alike, so a failed upload cannot be retried
                // from this file.
                runCatching { out.delete() }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Uvolnit mikrofon, pokud ještě nahrává.
        try { rekorder?.release() } catch (_: Throwable) {}
    }

    companion object {
        /**
         * A factory is needed because the default provider cannot supply the MobileApi argument.
         */
        fun factory(app: Application, api: MobileApi): ViewModelProvider.Factory = viewModelFactory {
            initializer { SchuzkaViewModel(app, api) }
        }
    }
}
