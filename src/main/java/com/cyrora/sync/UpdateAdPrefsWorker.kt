package com.cyrora.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrora.R
import com.cyrora.util.Constants
import com.cyrora.util.NetworkUtils

/**
 * Fetches the ad prefs from the backend and stores them.
 */
class UpdateAdPrefsWorker(private val context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    override fun doWork(): Result {
        // A server that is down or answers with an error is tried again later.
        val adPrefs = NetworkUtils.fetch(context.getString(R.string.backend_url) + "ad_prefs") ?: return Result.retry()
        // apply writes to disk in the background; reads in this process already see the new value
        // when success is returned.
        context.getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE).edit()
            .putString(Constants.KEY_AD_PREFS, adPrefs)
            .apply()
        return Result.success()
    }
}
