/*
 * Runs as a WorkManager task that starts AlarmSchedulerService and reports success without
 * checking whether the start worked.
 */
package com.cyrora.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class CheckAlarmWorker(private val context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    companion object {
        const val TAG = "CheckAlarmWorker"
    }

    override fun doWork(): Result {
        AlarmSchedulerService.startService(context)
        return Result.success()
    }

}
