/*
 * Keeps this device's messaging identity, a device id and a key pair stored as Base64 strings, in
 * preferences encrypted under an AES256-GCM master key. The id and the pair are each created on
 * first read and saved, so later reads return the same values. restoreFromExport overwrites the
 * stored pair with one imported from a password-protected export and sets the restored flag. After
 * that, ensure finds both keys present and does not generate new ones.
 */
package cz.pelvimex.ai.data.crypto

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID

/**
 * Soukromá identita e2e v EncryptedSharedPreferences.
 */
class MessengerIdentity(context: Context) {
    /**
     * Both the preference names and their values are encrypted, and the fixed file name keeps the
     * same store across launches.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "hiro_messenger_identity",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    val deviceId: String
        get() {
            val existing = prefs.getString(KEY_DEVICE, null)
            if (existing != null) return existing
            // The id is the prefix plus the first 12 characters of a random UUID string, which is
            // 8 hex digits, a dash and 3 hex digits.
            val created = "hiro-android-" + UUID.randomUUID().toString().take(12)
            prefs.edit().putString(KEY_DEVICE, created).apply()
            return created
        }

    /**
     * Each read goes through ensure, so reading only the public key still creates and stores a
     * full pair.
     */
    val publicKeyB64: String get() = ensure().first
    val privateKeyB64: String get() = ensure().second

    /**
     * This is true only after a successful restoreFromExport; a generated pair leaves it false.
     */
    val isRestored: Boolean get() = prefs.getBoolean(KEY_RESTORED, false)

    /** Obnoví klíčový pár z exportu chráněného heslem. */
    fun restoreFromExport(exportBlob: String, password: String): Boolean {
        // A failed import returns false and leaves the stored keys untouched.
        val keys = MessengerCrypto.importEncryptedIdentity(exportBlob, password) ?: return false
        prefs.edit()
            .putString(KEY_PUB, keys.first)
            .putString(KEY_PRIV, keys.second)
            .putBoolean(KEY_RESTORED, true)
            .apply()
        return true
    }

    private fun ensure(): Pair<String, String> {
        val pub = prefs.getString(KEY_PUB, null)
        val priv = prefs.getString(KEY_PRIV, null)
        // A blank value counts as missing, and if either key is missing a new pair replaces both.
        if (!pub.isNullOrBlank() && !priv.isNullOrBlank()) return pub to priv
        val generated = MessengerCrypto.generateKeypair()
        prefs.edit().putString(KEY_PUB, generated.first).putString(KEY_PRIV, generated.second).apply()
        return generated.first to generated.second
    }

    companion object {
        private const val KEY_PUB = "x25519_public_b64"
        private const val KEY_PRIV = "x25519_private_b64"
        private const val KEY_DEVICE = "device_id"
        private const val KEY_RESTORED = "identity_restored"
    }
}
