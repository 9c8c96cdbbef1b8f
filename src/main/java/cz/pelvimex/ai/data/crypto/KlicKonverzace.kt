package cz.pelvimex.ai.data.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Klíče konverzací.
 *
 * Skupinu šifruje JEDEN symetrický klíč konverzace (CK), který se pro jednotlivé
 * příjemce zabalí do obalu.
 *
 * Formát obalu (surové bajty, kódováno base64 jako celek):
 *   [4B značka "HCK1"][32B odesílatelův efemérní X25519][12B IV][32B šifrovaného CK + 16B GCM tag]
 *   tj. celkem 96 B.
 *
 * Derivace šifrovacího klíče z X25519 shared secretu — HKDF-SHA256:
 *   IKM  = surový shared secret (32 B)
 *   salt = SHA-256("ID|verze")   — váže klíč na konkrétní konverzaci i verzi
 *   info = "HIRO_MESSENGER_CK_V1"
 *   výstup 32 B => AES-256-GCM
 */
object KlicKonverzace {
    /**
     * Every wrap starts with this ASCII tag; rozbal rejects any blob whose first 4 bytes differ.
     */
    private const val ZNACKA = "HCK1"
    private const val INFO = "HIRO_MESSENGER_CK_V1"
    /**
     * 4 B tag + 32 B ephemeral public key + 12 B IV + 48 B (32 B CK plus 16 B GCM tag) = 96 B.
     */
    private const val DELKA_OBALU = 4 + 32 + 12 + 48

    /** Nový klíč konverzace — 32 B náhody, kodováno base64. */
    fun novyKlic(): String {
        val ck = ByteArray(32)
        SecureRandom().nextBytes(ck)
        return b64(ck)
    }

    /** Zabalí CK pro veřejný klíč zařízení příjemce. */
    fun zabal(ckB64: String, verejnyKlicZarizeni: String, konverzaceId: String, verze: Int): String {
        val ck = b64d(ckB64)
        // The fixed 96 B layout only holds for a 32 B CK, because GCM output is the plaintext
        // length plus 16.
        require(ck.size == 32) { "ck musi mit 32 bajtu" }
        // A new ephemeral key pair for each wrap means the recipient needs only its own private
        // key, and no two wraps share an AES key.
        val gen = X25519KeyPairGenerator().apply {
            init(X25519KeyGenerationParameters(SecureRandom()))
        }
        val efemerni = gen.generateKeyPair()
        val efPriv = efemerni.private as X25519PrivateKeyParameters
        val efPub = (efemerni.public as X25519PublicKeyParameters).encoded

        val shared = ByteArray(32)
        X25519Agreement().apply {
            init(efPriv)
            calculateAgreement(X25519PublicKeyParameters(b64d(verejnyKlicZarizeni), 0), shared, 0)
        }
        // The ID and version are mixed in here, so unwrapping with any other ID or version gives a
        // different key and GCM rejects the tag.
        val klic = odvod(shared, konverzaceId, verze)

        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sifra = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(klic, "AES"), GCMParameterSpec(128, iv))
        }.doFinal(ck)

        // Offsets: tag 0..3, ephemeral key 4..35, IV 36..47, ciphertext and tag 48..95.
        val obal = ByteArray(DELKA_OBALU)
        ZNACKA.toByteArray(Charsets.US_ASCII).copyInto(obal, 0)
        efPub.copyInto(obal, 4)
        iv.copyInto(obal, 36)
        sifra.copyInto(obal, 48)
        return b64(obal)
    }

    /** Rozbalí obal mým privátním klíčem. Při špatném klíči nebo formátu vyhodí výjimku. */
    fun rozbal(obalB64: String, mujPrivatniKlic: String, konverzaceId: String, verze: Int): String {
        val obal = b64d(obalB64)
        // Length and tag are checked before slicing, so a short or foreign blob fails here with
        // IllegalArgumentException and not inside the cipher.
        require(obal.size == DELKA_OBALU && String(obal, 0, 4, Charsets.US_ASCII) == ZNACKA) {
            "neznamy format obalu"
        }
        val shared = ByteArray(32)
        X25519Agreement().apply {
            init(X25519PrivateKeyParameters(b64d(mujPrivatniKlic), 0))
            calculateAgreement(X25519PublicKeyParameters(obal.copyOfRange(4, 36), 0), shared, 0)
        }
        val klic = odvod(shared, konverzaceId, verze)
        // A wrong private key, ID or version, or a changed byte, makes doFinal throw
        // AEADBadTagException.
        val ck = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(klic, "AES"),
                GCMParameterSpec(128, obal.copyOfRange(36, 48)))
        }.doFinal(obal.copyOfRange(48, DELKA_OBALU))
        return b64(ck)
    }

    private fun odvod(shared: ByteArray, konverzaceId: String, verze: Int): ByteArray {
        // For ID "abc" and version 2 the salt is SHA-256 of "abc|2".
        val salt = MessageDigest.getInstance("SHA-256")
            .digest("$konverzaceId|$verze".toByteArray(Charsets.UTF_8))
        val gen = HKDFBytesGenerator(SHA256Digest()).apply {
            init(HKDFParameters(shared, salt, INFO.toByteArray(Charsets.UTF_8)))
        }
        val klic = ByteArray(32)
        gen.generateBytes(klic, 0, klic.size)
        return klic
    }

    private fun b64(data: ByteArray): String =
        Base64.encodeToString(data, Base64.NO_WRAP)

    private fun b64d(text: String): ByteArray =
        Base64.decode(text.trim(), Base64.NO_WRAP)
}
