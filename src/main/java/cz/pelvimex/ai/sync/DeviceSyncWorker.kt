/*
 * Runs one background device sync each time WorkManager fires the periodic job. If sync is off or
 * nobody is logged in, it exits with success; otherwise it builds an API client, resolves the
 * device id and runs the full sync.
 */
package cz.pelvimex.ai.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import cz.pelvimex.ai.data.api.MobileApi
import cz.pelvimex.ai.data.auth.SessionStore
import cz.pelvimex.ai.data.device.DeviceRegistrar

class DeviceSyncWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val store = SessionStore(applicationContext)
        // All three flags must be true to sync; success here means the run is neither retried nor
        // counted as failed.
        if (!store.isLoggedIn || !store.autoSyncOnResume || !store.serverSyncEnabled) {
            return ListenableWorker.Result.success()
        }
        // The token is passed as a lambda, so it is read from the store when invoked rather than
        // captured now.
        val api = MobileApi(store.apiOrigin) { store.sessionToken }
        DeviceRegistrar.resolveDeviceId(applicationContext, store)
        return try {
            DeviceSyncEngine.runFullSync(applicationContext, api, store)
            ListenableWorker.Result.success()
        } catch (_: Exception) {
            ListenableWorker.Result.retry()
        }
    }
}
