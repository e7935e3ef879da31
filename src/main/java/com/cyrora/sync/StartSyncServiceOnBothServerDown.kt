package com.cyrora.sync

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/* Used for updating holidays and prefs if both connection severs are down. */
class StartSyncServiceOnBothServerDown : IntentService("StartSyncServiceOnBothServerDown") {

    /**
     * Both requests are enqueued as unique work under their tag, so repeated calls from this
     * service or from boot never stack duplicate workers.
     */
    companion object {
        const val TAG = "ServiceOnBothServerDown"

        private const val WORKER_HOLIDAYS_TAG = "one_holidays_update_on_both_server_down_old"
        private const val WORKER_AD_PREFS_TAG = "one_ad_update_on_both_server_down_old"

        fun enqueueUpdateWorkRequest(context: Context) {
            Log.d("BootReceiver", "enqueueUpdateWorkRequest")
            val mWorkerManager = WorkManager.getInstance(context)

            // Create a Constraints object
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED) // Set the required network type to CONNECTED
                .build()

            /**
             *Holidays worker to update holidays from backend server
             */
            // Create a OneTimeWorkRequest with the Constraints
            val holidaysWorkRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(UpdateHolidaysWorker::class.java)
                    .setConstraints(constraints) // Set the constraints
                    .addTag(WORKER_HOLIDAYS_TAG)
                    .build()
            // KEEP leaves an already pending or running holidays request in place; the new request
            // is dropped rather than restarting the update.
            mWorkerManager.enqueueUniqueWork(
                WORKER_HOLIDAYS_TAG,
                ExistingWorkPolicy.KEEP,
                holidaysWorkRequest
            )

            /**
             * AD prefs worker to update ad prefs from backend server
             */
            // Create a OneTimeWorkRequest with the Constraints
            val adWorkRequest: OneTimeWorkRequest =
                OneTimeWorkRequest.Builder(UpdateAdPrefsWorker::class.java)
                    .setConstraints(constraints) // Set the constraints
                    .addTag(WORKER_AD_PREFS_TAG)
                    .build()
            // Uses its own unique name, so the ad prefs update is queued and kept independently of
            // the holidays request.
            mWorkerManager.enqueueUniqueWork(
                WORKER_AD_PREFS_TAG,
                ExistingWorkPolicy.KEEP,
                adWorkRequest
            )
        }
    }

    /**
     * Runs on the service's worker thread; it only enqueues the work, and the actual update
     * happens later once a network connection exists.
     */
    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "onHandleIntent")
        enqueueUpdateWorkRequest(this)
    }
}
