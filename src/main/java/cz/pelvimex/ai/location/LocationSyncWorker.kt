package cz.pelvimex.ai.location

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import cz.pelvimex.ai.data.auth.SessionStore

/** One background location sync; the schedule comes from [LocationSyncScheduler]. */
class LocationSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val store = SessionStore(applicationContext)
        // Settings may have changed since scheduling: a logged-out session or background sync
        // turned off ends the run as a success, so WorkManager does not retry it.
        if (!store.isLoggedIn || !store.backgroundLocationSyncEnabled) {
            return ListenableWorker.Result.success()
        }
        // No fix (no permission, no provider) is not an error either; the next period tries again.
        LocationTracker.syncLocation(applicationContext, store)
        return ListenableWorker.Result.success()
    }
}
