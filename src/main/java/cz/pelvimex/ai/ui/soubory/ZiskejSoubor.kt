package cz.pelvimex.ai.ui.soubory

import android.content.Context
import androidx.compose.runtime.MutableState
import cz.pelvimex.ai.data.api.MobileApi
import java.io.File

// Stáhne soubor do mezipaměti a vrátí ho.
internal suspend fun ziskejSoubor(
    api: MobileApi, kontext: Context,
    relativni: String, nazev: String,
    korenKlic: MutableState<String>
): File? = api.souboryStahni(kontext, relativni = relativni, nazev = nazev, korenKlic = korenKlic.value)
