/*
 * Reached through startService, it runs onHandleIntent on IntentService's own worker thread and
 * queues the four schedule workers one after another; the service stops itself once the call
 * returns.
 */
package com.cyrora.sync

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Queues the four workers that set the reminder and notification alarms.
 */
class AlarmSchedulerService : IntentService("AlarmSchedulerService") {

    companion object {
        private const val TAG = "AlarmSchedulerService"

        fun startService(context: Context) {
            context.startService(Intent(context, AlarmSchedulerService::class.java))
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "onHandleIntent")
        // Each worker can be found in WorkManager by its class name as a tag, which the tests use
        // to wait for all four.
        ScheduleRemindAlarmsWorker.enqueueAlarmScheduleRequest(this)
        Schedule2DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(this)
        Schedule7DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(this)
        ScheduleNoAlarmEventsWorker.enqueueAlarmScheduleRequest(this)
    }
}
