package com.cyrora

import android.app.Application
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.cyrora.sync.CheckAlarmWorker
import com.cyrora.util.AppOpenManager
import java.util.concurrent.TimeUnit

/**
 * Extended by TestApp under the tests, so the work queued below also runs there against the test
 * WorkManager.
 */
open class App : Application() {
    /**
     * Created once per process; LaunchActivity listens to it for the app open ad.
     */
    lateinit var appOpenManager: AppOpenManager

    override fun onCreate() {
        super.onCreate()
        appOpenManager = AppOpenManager(this)

        // KEEP leaves an already scheduled check in place, so each start does not restart it.
        val request = PeriodicWorkRequest.Builder(CheckAlarmWorker::class.java, 1, TimeUnit.HOURS)
            .addTag(CheckAlarmWorker.TAG)
            .build()
        // The unique name equals the tag, so tests find this check by its unique name.
        WorkManager.getInstance(this)
            .enqueueUniquePeriodicWork(CheckAlarmWorker.TAG, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}
