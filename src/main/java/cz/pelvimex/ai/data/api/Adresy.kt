package cz.pelvimex.ai.data.api

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Probe addresses in kandidati order; the first one that answers /health wins, and the choice is
 * saved through the callback.
 */
object Adresy {
    private val klient: OkHttpClient by lazy {
        DuveraSentra.uprav(OkHttpClient.Builder())
            .connectTimeout(3, TimeUnit.SECONDS).readTimeout(3, TimeUnit.SECONDS).build()
    }

    /**
     * Pořadí = priorita. The system property hiro.origin (the start and the tests set it to the
     * stand-in server) replaces the list.
     */
    val kandidati: List<String> = System.getProperty("hiro.origin")?.let { listOf(it) } ?: listOf(
        "http://10.0.0.244:8000",
        "http://10.66.66.1:8000",
        "https://203.0.113.10:6661",
    )

    /**
     * Holds the top-priority candidate until zaloz supplies a saved address.
     */
    @Volatile private var vybrana: String = kandidati.first()
    @Volatile private var ukladac: ((String) -> Unit)? = null
    @Volatile private var posledniKontrola: Long = 0L

    /** Nastav výchozí adresu (z preferencí) a callback pro uložení té vybrané. */
    fun zaloz(puvodni: String, ukladac: (String) -> Unit) {
        // Trailing slashes are trimmed so "$adresa/health" has no double slash and indexOf can
        // match list entries.
        if (puvodni.isNotBlank()) vybrana = puvodni.trimEnd('/')
        this.ukladac = ukladac
    }

    fun aktualni(): String = vybrana

    /**
     * Any exception, such as a timeout, refused connection or bad URL, counts as not alive.
     */
    private fun ziva(adresa: String): Boolean = try {
        // HTTPS dostane delší (ale pevně konečný) limit než ostatní adresy.
        val timeout = if (adresa.startsWith("https")) 6L else 3L
        klient.newBuilder().connectTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS).build()
            .newCall(Request.Builder().url("$adresa/health").get().build())
            .execute().use { it.isSuccessful }
    } catch (_: Exception) { false }

    private fun pouzij(adresa: String): String {
        vybrana = adresa
        // A failing save callback must not undo the switch.
        runCatching { ukladac?.invoke(adresa) }
        // Resets the throttle, so zlepsiKdyzJde waits the full gap after any switch.
        posledniKontrola = System.currentTimeMillis()
        return adresa
    }

    /** Projdi seznam odshora a vem první co odpoví. */
    @Synchronized
    fun najdiZivou(): String? {
        for (k in kandidati) if (ziva(k)) return pouzij(k)
        return null
    }

    /**
     * Zkus se vrátit na LEPŠÍ (dřív seřazenou) adresu, když ta jede.
     * Throttlované podle minimálního odstupu.
     */
    @Synchronized
    fun zlepsiKdyzJde(minimalniOdstup: Long = 60_000L): String {
        val ted = System.currentTimeMillis()
        if (ted - posledniKontrola < minimalniOdstup) return vybrana
        // The timestamp is set before probing, so failed probes also count toward the throttle.
        posledniKontrola = ted
        // Zkus jen adresy PŘED tou aktuální (vyšší priorita). Když nějaká jede, přepni.
        val poradi = kandidati.indexOf(vybrana).let { if (it < 0) kandidati.size else it }
        // indexOf gives -1 for an address outside the list, so then every candidate is tried.
        for (i in 0 until poradi) if (ziva(kandidati[i])) return pouzij(kandidati[i])
        return vybrana
    }
}
