package cz.pelvimex.ai.ui.messenger

import android.content.Context

import java.io.File

// Stáhne soubor z odkazu a vrátí ho — null, když to selže.
suspend fun stahniDokument(context: Context, url: String, nazev: String): File? = try {
    // Any Throwable from stahni becomes null, so callers never see the cause.
    stahni(context, url, nazev)
} catch (e: Throwable) {
    null
}
