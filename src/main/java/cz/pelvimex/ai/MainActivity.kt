package cz.pelvimex.ai

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import cz.pelvimex.ai.data.api.Adresy
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.navigation.DeepLinkState
import cz.pelvimex.ai.push.HivoxSluzba
import cz.pelvimex.ai.sync.DeviceSyncEngine
import cz.pelvimex.ai.sync.DeviceSyncScheduler
import cz.pelvimex.ai.ui.HiroApp
import cz.pelvimex.ai.ui.theme.HiroTheme
import cz.pelvimex.ai.update.AppUpdateCoordinator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Aplikace kreslí i pod systémové lišty.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Cold start: předá odkaz z intentu.
        DeepLinkState.deliver(intent?.data)
        // Cold start z notifikace: požadovaná konverzace Hivoxe.
        intent?.getStringExtra(HivoxSluzba.EXTRA_KONVERZACE)?.takeIf { it.isNotBlank() }?.let { HivoxSluzba.setPozadovana(it) }
        // Volá se vždy, i bez přihlášení; změněnou adresu uloží zpět do session.
        val store = SessionStore(applicationContext)
        // Runs before the coroutine below is launched, so zlepsiKdyzJde is never called before
        // zaloz.
        Adresy.zaloz(store.apiOrigin) { store.apiOrigin = it }
        // Na pozadí zkusí vylepšit adresu API; chyby se ignorují.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { Adresy.zlepsiKdyzJde(0L) }
        }

        // Scheduled on every activity creation, whether or not a session is logged in.
        DeviceSyncScheduler.schedule(applicationContext)

        setContent {
            HiroTheme {
                HiroApp(sessionStore = store)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val store = SessionStore(applicationContext)
        // Resume sync runs only for a logged-in session with auto-sync enabled; otherwise nothing
        // is launched.
        if (!store.isLoggedIn || !store.autoSyncOnResume) return
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val api = MobileApi(store.apiOrigin) { store.sessionToken }
                // The update check runs only after a full sync completes without throwing; a sync
                // failure skips it.
                DeviceSyncEngine.runFullSync(applicationContext, api, store)
                AppUpdateCoordinator.checkForUpdates(applicationContext, api, store)
            } catch (_: Exception) {
                // Chyba synchronizace nebo kontroly aktualizací se ignoruje.
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later reads of intent see this one, not the launch intent.
        setIntent(intent)
        DeepLinkState.deliver(intent.data)
        // Aplikace už běží → tap na notifikaci otevře požadovanou konverzaci Hivoxe.
        intent.getStringExtra(HivoxSluzba.EXTRA_KONVERZACE)?.takeIf { it.isNotBlank() }?.let { HivoxSluzba.setPozadovana(it) }
    }
}
