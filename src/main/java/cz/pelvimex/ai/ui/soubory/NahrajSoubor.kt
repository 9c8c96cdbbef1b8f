/*
 * Uploads a file given by a content URI to the current root and path, and returns whether the
 * upload worked.
 */
package cz.pelvimex.ai.ui.soubory

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi

// Předá URI souboru MobileApi k nahrání do aktuální složky.
internal suspend fun nahrajSoubor(
    api: MobileApi, kontext: Context, uri: Uri,
    korenKlic: MutableState<String>, cesta: MutableState<String>
): Boolean {
    // Returns false without uploading when no stream opens; otherwise the whole file is read into
    // memory.
    val bytes = kontext.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return false
    // A null upload result counts as failure.
    return api.souboryNahraj(korenKlic.value, cesta.value, uri.lastPathSegment ?: "soubor", bytes) != null
}
