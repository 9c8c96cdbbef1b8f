/*
 * Keeps one named periodic WorkManager job running DeviceSyncWorker every six hours, so repeated
 * schedule calls never stack duplicate jobs.
 */
package cz.pelvimex.ai.sync

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

object DeviceSyncScheduler {

    private const val WORK_NAME = "hiro_device_sync"

    fun schedule(context: Context) {
        val request = PeriodicWorkRequestBuilder<DeviceSyncWorker>(6, TimeUnit.HOURS).build()
        // KEEP leaves an already enqueued job and its timing as they are, and the new request is
        // dropped.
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
