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
import cz.pelvimex.ai.home.ShellTest
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 1-3: the start, the login screen, the session check and the ways out of a session. */
class StartLoginSessionTest : ShellTest() {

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
        assertTrue(WorkManager.getInstance(context).getWorkInfosForUniqueWork("hiro_device_sync").get().isNotEmpty())
        val notifications = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(notifications.notificationChannels.isNotEmpty())
    }

    @Test
    fun signInWithTrailingSpaceReachesHubAndStoresTheWholeSession() {
        launch()
        // A space typed after the address must not break the login (it is stored trimmed).
        fillLogin(server.origin + " ", "admin", "heslo123")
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

    @Test
    fun failedLoginsShowTheReasonAndStoreNothing() {
        launch()
        fillLogin(server.origin, "admin", "spatne")
        clickText("Přihlásit se")
        waitForText("Špatné jméno nebo heslo")

        val closedPort = ServerSocket(0).use { it.localPort }
        fillLogin("http://127.0.0.1:$closedPort", "admin", "heslo123")
        clickText("Přihlásit se")
        waitForText("Server neodpovídá", substring = true)

        val stored = SessionStore(context)
        assertFalse(stored.isLoggedIn)
        assertEquals(server.origin, stored.apiOrigin)
    }

    @Test
    fun storedSessionUnknownToServerReturnsToLogin() {
        val store = signIn("jana")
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
