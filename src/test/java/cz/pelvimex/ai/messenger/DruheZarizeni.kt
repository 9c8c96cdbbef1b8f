package cz.pelvimex.ai.messenger

import android.util.Base64
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.crypto.KlicKonverzace
import cz.pelvimex.ai.data.crypto.MessengerCrypto
import java.util.UUID
import org.json.JSONObject

/**
 * The other side of a conversation, played by a test: a device of another user that registers its
 * key and reads and writes through the app's own crypto classes, as the app on a second phone would.
 */
class DruheZarizeni(val api: MobileApi, val deviceId: String = "test-" + UUID.randomUUID().toString().take(6)) {
    /** (public, private) X25519 keys of this device. */
    val klice = MessengerCrypto.generateKeypair()

    init {
        api.registerMessengerKey(deviceId, klice.first)
    }

    /** The newest conversation key some device wrapped for this one: (version, key). */
    fun klic(cid: String): Pair<Int, ByteArray> {
        val (verze, obal) = api.messengerMojeKlice(deviceId, cid).maxByOrNull { it.first } ?: error("no key wrapped for $deviceId")
        return verze to Base64.decode(KlicKonverzace.rozbal(obal, klice.second, cid, verze), Base64.NO_WRAP)
    }

    fun zpravy(cid: String): List<JSONObject> {
        val pole = api.listMessengerMessages(cid, 120).getJSONArray("messages")
        return (0 until pole.length()).map { pole.getJSONObject(it) }
    }

    /** The plaintext of a message encrypted with the wrapped key (key version > 0). */
    fun precti(cid: String, zprava: JSONObject): String =
        MessengerCrypto.decrypt(klic(cid).second, zprava.getString("ciphertext_b64"), zprava.getString("nonce_b64"))

    /** Sends [obsah] encrypted with the wrapped key; returns the server's message. */
    fun posli(cid: String, obsah: String, druh: String = "text", odpovedNa: String? = null): JSONObject {
        val (verze, klic) = klic(cid)
        val (sifra, nonce) = MessengerCrypto.encrypt(klic, obsah)
        return api.sendMessengerMessage(cid, sifra, nonce, druh, UUID.randomUUID().toString(), deviceId, verze, odpovedNa)
    }
}
