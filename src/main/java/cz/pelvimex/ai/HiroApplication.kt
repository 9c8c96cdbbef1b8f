package cz.pelvimex.ai

import android.app.Application
import androidx.work.Configuration
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.location.LocationSyncScheduler
import cz.pelvimex.ai.push.HiroNotificationChannels

class HiroApplication : Application(), Configuration.Provider {
    // WorkManager starts on demand with this configuration; the manifest declares no startup provider.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Channels exist from process start, before anything can post a notification.
        HiroNotificationChannels.ensureCreated(this)
        val store = SessionStore(this)
        LocationSyncScheduler.applyFromSession(this, store)
    }
}
