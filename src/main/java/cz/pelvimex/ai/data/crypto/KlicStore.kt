package cz.pelvimex.ai.data.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Úložiště klíčů konverzací v šifrovaných předvolbách.
 * Klíč = "id#verze", hodnota = CK v base64.
 */
class KlicStore(context: Context) {
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "hivox_klice_konverzaci",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * ID "abc", version 2 becomes "abc#2".
     */
    private fun klic(konverzaceId: String, verze: Int) = "$konverzaceId#$verze"

    fun uloz(konverzaceId: String, verze: Int, ckB64: String) {
        prefs.edit().putString(klic(konverzaceId, verze), ckB64).apply()
    }

    /** CK pro danou verzi, nebo prázdný řetězec, když tu klíč není. */
    fun nacti(konverzaceId: String, verze: Int): String =
        prefs.getString(klic(konverzaceId, verze), "") ?: ""

    /** Nejvyšší uložená verze konverzace (0 = žádná). */
    fun nejvyssiVerze(konverzaceId: String): Int =
        prefs.all.keys
            .filter { it.startsWith("$konverzaceId#") }
            .mapNotNull { it.substringAfterLast('#').toIntOrNull() }
            .maxOrNull() ?: 0
}
