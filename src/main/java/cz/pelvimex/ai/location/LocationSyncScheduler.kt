package cz.pelvimex.ai.location

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import cz.pelvimex.ai.data.auth.SessionStore
import java.util.concurrent.TimeUnit

/** Background location sync: a periodic WorkManager job, in the pattern of DeviceSyncScheduler. */
object LocationSyncScheduler {

    private const val WORK_NAME = "hiro_location_sync"

    /**
     * Schedules the job while a session is logged in with location sync and background sync both
     * on and background location granted; otherwise cancels it. Called at process start, after
     * login and when the settings change, so the schedule always follows the session.
     */
    fun applyFromSession(context: Context, store: SessionStore) {
        val wanted = store.isLoggedIn &&
            store.locationSyncEnabled &&
            store.backgroundLocationSyncEnabled &&
            LocationTracker.hasBackgroundPermission(context)
        if (wanted) schedule(context) else cancel(context)
    }

    private fun schedule(context: Context) {
        // 30 minutes is twice WorkManager's minimum period: often enough for the weather and the
        // device map, rare enough for the battery.
        val request = PeriodicWorkRequestBuilder<LocationSyncWorker>(30, TimeUnit.MINUTES).build()
        // KEEP leaves a scheduled job and its timing untouched when this runs again.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            WORK_NAME,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
    }

    fun cancel(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(WORK_NAME)
    }
}
