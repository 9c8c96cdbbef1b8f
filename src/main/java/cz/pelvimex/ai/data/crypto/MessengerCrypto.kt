/*
 * Provides X25519 identity keys, a per-conversation AES-256 key derived from a peer's public key,
 * AES-GCM encryption and decryption of text, import of a password-protected identity export, and a
 * short key fingerprint. The keypair from generateKeypair and the peer's public key go into
 * deriveConversationKey, whose 32-byte result is the key for encrypt and decrypt. The object holds
 * no state between calls.
 */
package cz.pelvimex.ai.data.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.json.JSONObject

object MessengerCrypto {
    /**
     * This label is the HKDF info value, so keys derived here are kept apart from those derived
     * with the label in KlicKonverzace.
     */
    private val INFO = "HIRO_MESSENGER_V1".toByteArray(Charsets.UTF_8)

    /** Returns Pair(publicB64, privateB64) */
    fun generateKeypair(): Pair<String, String> {
        val priv = X25519PrivateKeyParameters(SecureRandom())
        val pub = priv.generatePublicKey().encoded
        return b64(pub) to b64(priv.encoded)
    }

    fun deriveConversationKey(myPrivateKeyB64: String, theirPublicKeyB64: String, conversationId: String): ByteArray {
        val priv = X25519PrivateKeyParameters(b64d(myPrivateKeyB64), 0)
        val pub = X25519PublicKeyParameters(b64d(theirPublicKeyB64), 0)

        val agreement = X25519Agreement()
        agreement.init(priv)
        // For X25519 the agreement size is 32 bytes.
        val shared = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(pub, shared, 0)

        // HKDF with SHA-256 as extract (salt) + expand (info)
        val salt = MessageDigest.getInstance("SHA-256").digest(conversationId.toByteArray(Charsets.UTF_8))
        val hkdf = HKDFBytesGenerator(SHA256Digest())
        // The salt is the SHA-256 of the conversation id, so both peers get the same key for one
        // conversation, while one keypair yields a different key for each conversation.
        hkdf.init(HKDFParameters(shared, salt, INFO))
        val out = ByteArray(32)
        hkdf.generateBytes(out, 0, out.size)
        return out
    }

    /** Returns (ciphertextB64, nonceB64) */
    fun encrypt(key: ByteArray, plaintext: String): Pair<String, String> {
        // A new random 12-byte nonce is drawn on each call and returned with the ciphertext,
        // because decrypt needs the same nonce.
        val nonce = ByteArray(12)
        SecureRandom().nextBytes(nonce)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // GCM appends a 16-byte tag, so a 4-byte UTF-8 text gives 20 bytes of ciphertext.
        val ct = cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
        return b64(ct) to b64(nonce)
    }

    fun decrypt(key: ByteArray, ciphertextB64: String, nonceB64: String): String {
        val ct = b64d(ciphertextB64)
        val nonce = b64d(nonceB64)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // A wrong key, nonce or changed ciphertext fails the tag check, and doFinal throws;
        // nothing here catches it.
        return String(cipher.doFinal(ct), Charsets.UTF_8)
    }

    /**
     * Importuje zašifrovaný blob identity export (PBKDF2 200k + AES-GCM + base64 JSON envelope).
     * Vrátí Pair(publicB64, privateB64) nebo null při chybě.
     *
     * blob je base64-encoded JSON: { magic, salt(b64), nonce(b64), data(b64 ciphertext||tag) }
     */
    fun importEncryptedIdentity(exportBlob: String, password: String): Pair<String, String>? {
        return try {
            // This uses the plain decoder rather than b64d, so url-safe text fails to decode and
            // leads to null.
            val outer = Base64.decode(exportBlob.trim(), Base64.DEFAULT)
            val json = JSONObject(String(outer, Charsets.UTF_8))
            // A wrong marker returns null before the costly key derivation.
            if (json.optString("magic") != "HIROKEY1") return null
            val salt = Base64.decode(json.getString("salt"), Base64.DEFAULT)
            val nonce = Base64.decode(json.getString("nonce"), Base64.DEFAULT)
            val data = Base64.decode(json.getString("data"), Base64.DEFAULT)
            // The iteration count is fixed here and is not read from the blob.
            val iter = 200_000

            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            val spec = PBEKeySpec(password.toCharArray(), salt, iter, 256)
            val keyBytes = factory.generateSecret(spec).encoded

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, nonce))
            // A wrong password fails the tag check and throws, which the catch below turns into
            // null.
            val plain = cipher.doFinal(data)
            val inner = JSONObject(String(plain, Charsets.UTF_8))
            val pub = inner.optString("PublicKeyB64")
            val priv = inner.optString("PrivateKeyB64")
            // optString gives an empty string for a missing field, so the blank check also covers
            // absent keys.
            if (pub.isNullOrBlank() || priv.isNullOrBlank()) return null
            pub to priv
        } catch (_: Exception) {
            null
        }
    }

    fun fingerprint(publicKeyB64: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(b64d(publicKeyB64))
        // Only digest bytes 0, 1, 4, 5, 8, 9, 12 and 13 are used, giving four groups of four hex
        // digits joined by colons.
        return (0 until 4).joinToString(":") { i ->
            "%02x%02x".format(digest[i * 4], digest[i * 4 + 1])
        }
    }

    private fun b64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.NO_WRAP)

    /**
     * Toleruje url-safe abecedu (`-`/`_`), chybějící padding a whitespace.
     */
    private fun b64d(value: String): ByteArray {
        val cleaned = value.replace(Regex("\\s"), "").replace('-', '+').replace('_', '/')
        // A 22-character input gives (4 - 2) % 4 = 2, so "==" is appended, and a 24-character
        // input gets none.
        val padLen = (4 - cleaned.length % 4) % 4
        return Base64.decode(cleaned + "=".repeat(padLen), Base64.DEFAULT)
    }
}
