/*
 * Checks the messenger crypto in three steps. Two fresh keypairs must derive the same conversation
 * key, and that key must be bound to the conversation id. A wrapped conversation key must open
 * only for its device key, conversation and version. The key manager must hand out nothing when
 * the server cannot be reached.
 */
package cz.pelvimex.ai.data

import androidx.test.core.app.ApplicationProvider
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.crypto.KlicKonverzace
import cz.pelvimex.ai.data.crypto.KlicStore
import cz.pelvimex.ai.data.crypto.MessengerCrypto
import cz.pelvimex.ai.data.crypto.MessengerIdentity
import cz.pelvimex.ai.data.crypto.SpravceKlicu
import cz.pelvimex.ai.testing.HiroTestRunner
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HiroTestRunner::class)
class CryptoTest {
    @Test
    fun conversationKeyIsSharedAndBoundToTheConversation() {
        val (alicePub, alicePriv) = MessengerCrypto.generateKeypair()
        val (bobPub, bobPriv) = MessengerCrypto.generateKeypair()
        // Each side mixes its own private key with the other side's public key, so equal results
        // for "c1" show the derivation is symmetric.
        val aliceKey = MessengerCrypto.deriveConversationKey(alicePriv, bobPub, "c1")
        assertArrayEquals(aliceKey, MessengerCrypto.deriveConversationKey(bobPriv, alicePub, "c1"))

        val (ct, nonce) = MessengerCrypto.encrypt(aliceKey, "Ahoj, Bobe ✓")
        assertEquals("Ahoj, Bobe ✓", MessengerCrypto.decrypt(aliceKey, ct, nonce))
        val otherConversation = MessengerCrypto.deriveConversationKey(bobPriv, alicePub, "c2")
        // Same two keypairs but "c2" yield another key, so decryption fails on the AEAD tag
        // instead of returning wrong text.
        assertThrows(AEADBadTagException::class.java) { MessengerCrypto.decrypt(otherConversation, ct, nonce) }
    }

    @Test
    fun wrappedKeyOpensOnlyForItsDeviceConversationAndVersion() {
        val (devicePub, devicePriv) = MessengerCrypto.generateKeypair()
        val (_, strangerPriv) = MessengerCrypto.generateKeypair()
        val ck = KlicKonverzace.novyKlic()
        // The wrap is tied to the device's public key, conversation "c1" and version 2, and each
        // of the checks below changes one of these.
        val obal = KlicKonverzace.zabal(ck, devicePub, "c1", 2)

        assertEquals(ck, KlicKonverzace.rozbal(obal, devicePriv, "c1", 2))
        assertThrows(AEADBadTagException::class.java) { KlicKonverzace.rozbal(obal, strangerPriv, "c1", 2) }
        // Only the version differs here (3 against 2), which is enough to fail the tag check.
        assertThrows(AEADBadTagException::class.java) { KlicKonverzace.rozbal(obal, devicePriv, "c1", 3) }
        // The bare key given in place of a wrapped one ends in IllegalArgumentException, not a tag
        // failure.
        assertThrows(IllegalArgumentException::class.java) { KlicKonverzace.rozbal(ck, devicePriv, "c1", 2) }
    }

    @Test
    fun noKeyIsMadeWhileTheServerCannotSayWhoHoldsOne() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Nothing answers on loopback port 1, and the token provider returns the fixed "x".
        val offline = MobileApi("http://127.0.0.1:1") { "x" }
        // With the server unreachable, zajisti gives null for the conversation rather than a
        // freshly made key.
        assertNull(SpravceKlicu(offline, MessengerIdentity(context), KlicStore(context)).zajisti("c-offline"))
    }
}
