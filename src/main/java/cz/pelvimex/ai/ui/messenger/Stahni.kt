package cz.pelvimex.ai.ui.messenger

import android.content.Context
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Stáhne soubor z odkazu do cache/downloads (tu sdílí FileProvider) a vrátí ho; chyba se vyhodí.
suspend fun stahni(context: Context, url: String, nazev: String): File = withContext(Dispatchers.IO) {
    val slozka = File(context.cacheDir, "downloads").apply { mkdirs() }
    // Only the last segment of the name is kept, as a name with "/" would point into other folders.
    val soubor = File(slozka, nazev.substringAfterLast('/').ifBlank { "soubor" })
    URL(url).openStream().use { vstup -> soubor.outputStream().use { vstup.copyTo(it) } }
    soubor
}
