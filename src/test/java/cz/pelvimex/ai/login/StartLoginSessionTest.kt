/*
 * Drives the login flow against the local test server. It covers the first launch without a
 * session, a sign-in whose stored session is read back through a new SessionStore, restoring a
 * messenger key backup uploaded over HTTP before launch, failed logins, and sessions the server
 * forgets. fillLogin is the shared step that waits for the form and fills its three fields; every
 * test that logs in through the UI calls it after launch(). Removing a token from server.tokens
 * makes the server reject that session, either at the startup check or on a later request.
 */
package cz.pelvimex.ai.login

import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.work.WorkManager
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.crypto.MessengerCrypto
import cz.pelvimex.ai.data.crypto.MessengerIdentity
import cz.pelvimex.ai.testing.AppTest
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1-3: the start, the login screen, the session check and the ways out of a session. */
class StartLoginSessionTest : AppTest() {

    /**
     * Waits for the login title first, so the fields exist before they are filled.
     * performTextReplacement overwrites rather than appends, so a second call on the same screen
     * replaces the values from a failed attempt, as the failed-login test relies on.
     */
    private fun fillLogin(origin: String, username: String, password: String) {
        waitForText("Přihlášení k serveru")
        compose.onNodeWithText("Server URL").performTextReplacement(origin)
        compose.onNodeWithText("Uživatelské jméno").performTextReplacement(username)
        compose.onNodeWithText("Heslo").performTextReplacement(password)
    }

    @Test
    fun startWithoutSessionShowsLoginPreparedForTheStandIn() {
        launch()
        waitForText("Přihlášení k serveru")
        // The origin setting points the prefilled address at the stand-in.
        waitForText(server.origin)
        // Startup must enqueue the unique work "hiro_device_sync" even with no session; only the
        // presence of a work info is checked, not its state.
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("hiro_device_sync").get().isNotEmpty())
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(notifications.notificationChannels.isNotEmpty())
    }

    @Test
    fun signInWithTrailingSpaceReachesHubAndStoresTheWholeSession() {
        launch()
        // A space typed after the address must not break the login (it is stored trimmed).
        fillLogin(server.origin + " ", "admin", "heslo123")
        // onNode requires exactly one toggleable node on the form and fails if there are more; it
        // is scrolled into view and switched before submitting.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        clickText("Přihlásit se")
        waitForText(", admin", substring = true)
        waitForText("Pelhřimov")

        // A fresh store reads what a restart would: the content module must survive it.
        val stored = SessionStore(context)
        assertTrue(stored.isLoggedIn)
        assertEquals(server.origin, stored.apiOrigin)
        assertEquals("heslo123", stored.savedPassword)
        assertTrue(stored.capabilities.content)
        assertTrue(stored.capabilities.isAdmin)
    }

    /** Uploads, as [username]'s other client does, a HIROKEY1 backup of a key pair under [password]. */
    private fun uploadKeyBackup(username: String, keys: Pair<String, String>, password: String) {
        // The app must derive the same key from the login password, so salt, iteration count
        // (200_000), key length (256 bits), nonce length (12 bytes) and GCM tag length (128 bits)
        // all have to match what it expects.
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 200_000, 256)).encoded
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        // The plaintext is a JSON object with PublicKeyB64 and PrivateKeyB64; doFinal appends the
        // GCM tag to the ciphertext, so data carries both.
        val data = cipher.doFinal(JSONObject().put("PublicKeyB64", keys.first).put("PrivateKeyB64", keys.second).toString().toByteArray())
        val b64 = Base64.getEncoder()
        // The envelope holds the magic marker plus base64 salt, nonce and data, and it is
        // base64-encoded once more as the "blob" field of the request body.
        val envelope = JSONObject().put("magic", "HIROKEY1").put("salt", b64.encodeToString(salt))
            .put("nonce", b64.encodeToString(nonce)).put("data", b64.encodeToString(data))
        val body = JSONObject().put("blob", b64.encodeToString(envelope.toString().toByteArray())).toString()
        // The bearer token is minted directly by the server for the named user, so the upload
        // needs no login through the app.
        val request = Request.Builder().url("${server.origin}/mobile/messenger/key-backup")
            .header("Authorization", "Bearer " + server.newToken(requireNotNull(server.userByName(username))))
            .put(body.toRequestBody("application/json".toMediaType())).build()
        OkHttpClient().newCall(request).execute().use { assertTrue(it.isSuccessful) }
    }

    @Test
    fun loginRestoresTheMessengerKeyBackupMadeUnderItsPassword() {
        val keys = MessengerCrypto.generateKeypair()
        uploadKeyBackup("admin", keys, "heslo123")
        launch()
        fillLogin(server.origin, "admin", "heslo123")
        clickText("Přihlásit se")
        waitForText(", admin", substring = true)
        val identity = MessengerIdentity(context)
        // After a UI login with the same password, the identity is marked restored and holds
        // exactly the uploaded pair.
        assertTrue(identity.isRestored)
        assertEquals(keys, identity.publicKeyB64 to identity.privateKeyB64)
    }

    @Test
    fun keyBackupUnderAnotherPasswordRestoresNothingAndTheLoginGoesOn() {
        // A key derived from "jine-heslo" differs from the one derived from jana's login password,
        // so GCM authentication fails on restore.
        uploadKeyBackup("jana", MessengerCrypto.generateKeypair(), "jine-heslo")
        launch()
        fillLogin(server.origin, "jana", "jana123")
        clickText("Přihlásit se")
        waitForText(", jana", substring = true)
        // The login still reaches the hub; only the restore is skipped.
        assertFalse(MessengerIdentity(context).isRestored)
    }

    @Test
    fun failedLoginsShowTheReasonAndStoreNothing() {
        launch()
        fillLogin(server.origin, "admin", "spatne")
        clickText("Přihlásit se")
        waitForText("Špatné jméno nebo heslo")

        // Binding port 0 picks a free port and use closes the socket at once, leaving an address
        // where nothing listens, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        fillLogin("http://127.0.0.1:$closedPort", "admin", "heslo123")
        clickText("Přihlásit se")
        waitForText("Server neodpovídá", substring = true)

        val stored = SessionStore(context)
        assertFalse(stored.isLoggedIn)
        // The origin typed for the unreachable server is not stored; apiOrigin still holds the
        // test server's origin.
        assertEquals(server.origin, stored.apiOrigin)
    }

    @Test
    fun storedSessionUnknownToServerReturnsToLogin() {
        val store = signIn("jana")
        // Dropping the token before launch makes the startup session check fail, which sends the
        // app back to login and clears the stored session.
        server.tokens.remove(store.sessionToken)
        launch()
        waitForText("Přihlášení k serveru")
        assertFalse(SessionStore(context).isLoggedIn)
    }

    @Test
    fun sessionDroppedByServerWhileRunningEndsAtLogin() {
        val store = signIn("jana")
        launch()
        waitForText(", jana", substring = true)
        server.tokens.remove(store.sessionToken)
        // Tapping the weather tile reloads the hub, which now gets 401.
        clickText("Pelhřimov")
        waitForText("Přihlášení k serveru")
        assertFalse(SessionStore(context).isLoggedIn)
    }
}
