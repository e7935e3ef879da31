package com.cyrora.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrora.R
import com.cyrora.util.Constants
import com.cyrora.util.NetworkUtils

/**
 * Fetches the holidays of the current country from the backend and stores them.
 */
class UpdateHolidaysWorker(private val context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {

    override fun doWork(): Result {
        // The country code of the default locale, such as "US" for Locale.US, ends the path; a
        // locale without a country leaves it ending in "holidays/".
        val url = context.getString(R.string.backend_url) + "holidays/" + Constants.getCurrentCountry().country
        // A server that is down or answers with an error is tried again later.
        val holidays = NetworkUtils.fetch(url) ?: return Result.retry()
        context.getSharedPreferences(Constants.APP_PREFS, Context.MODE_PRIVATE).edit()
            .putString(Constants.KEY_HOLIDAYS, holidays)
            .apply()
        return Result.success()
    }
}
