package cz.pelvimex.ai

import android.app.Application
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.location.LocationSyncScheduler
import cz.pelvimex.ai.push.HiroNotificationChannels

class HiroApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channels exist from process start, before anything can post a notification.
        HiroNotificationChannels.ensureCreated(this)
        val store = SessionStore(this)
        LocationSyncScheduler.applyFromSession(this, store)
    }
}
