/*
 * Schedules an exact wake-up alarm at the start moment of each upcoming event that
 * getNearestNoAlarmEvents returns for today. doWork gets the DAO and the events. setRemindAlarms
 * combines each event's start_date with its event_time, drops times that are not after now, and
 * groups the rest by time in a TreeMap. scheduleNoAlarmNotification then registers one broadcast
 * to NoAlarmEventReceiver per event. The companion's enqueueAlarmScheduleRequest queues one run of
 * this worker through WorkManager.
 */
package com.cyrora.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.annotation.NonNull
import androidx.core.app.AlarmManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrora.database.DBHelper
import com.cyrora.database.EventDAO
import com.cyrora.database.EventEntity
import com.cyrora.util.NoAlarmEventReceiver
import java.util.Date
import java.util.TreeMap
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

class ScheduleNoAlarmEventsWorker(@param:NonNull private val mContext: Context,
                                  @NonNull workerParams: WorkerParameters) : Worker(mContext, workerParams) {

    /**
     * Assigned only inside doWork's let block; setRemindAlarms here never reads it.
     */
    private lateinit var dao: EventDAO

    override fun doWork(): Result {
        Log.d(TAG, "ScheduleNoAlarmEventsWorker::doWork")
        // If DBHelper, its db or the DAO is null, nothing is scheduled and the work still reports
        // success.
        DBHelper.getInstance(mContext)?.db?.eventDAO()?.let {
            dao = it

            val date = LocalDate.now()
            val events = dao.getNearestNoAlarmEvents(date)
            setRemindAlarms(events)
        }

        return Result.success()
    }

    private fun setRemindAlarms(events: List<EventEntity>) {
        // order events by reminding DateTime
        val sortedEvents: TreeMap<LocalDateTime, ArrayList<EventEntity>> = TreeMap()

        val nowDateTime = LocalDateTime.now()

        var remindingDateTime: LocalDateTime?
        var remindingDate: LocalDate?
        for (event in events) {
            remindingDate = event.start_date
            val end_date = event.end_date
            val event_time = event.event_time

            // Events lacking start_date, end_date or event_time are skipped; end_date is checked
            // here but not used afterwards.
            if (remindingDate == null || end_date == null || event_time == null) continue

            // Seconds are kept and nanoseconds dropped. Example: a start_date of today with
            // event_time 14:30 and a run at 15:00 gives a time not after now, so the event is
            // skipped.
            remindingDateTime = LocalDateTime.of(remindingDate.year, remindingDate.monthValue, remindingDate.dayOfMonth, event_time.hour, event_time.minute, event_time.second)
            if (remindingDateTime.isAfter(nowDateTime)) {
                // The first event at a given time creates its list, and later events at that exact
                // time join it; the TreeMap then yields times in ascending order.
                if (sortedEvents.containsKey(remindingDateTime)) {
                    sortedEvents[remindingDateTime]?.add(event)
                } else {
                    sortedEvents[remindingDateTime] = ArrayList()
                    sortedEvents[remindingDateTime]?.add(event)
                }
            }
        }

        Log.d(TAG, "noAlarmEvents map size: " + sortedEvents.size)

        // schedule alarms with received events
        for ((key, value) in sortedEvents) {
            for (event in value) {
                scheduleNoAlarmNotification(event, key)
            }
        }

        Log.d(TAG, "noAlarmEvents end")
    }

    private fun scheduleNoAlarmNotification(event: EventEntity, alarmDateTime: LocalDateTime) {
        // use pending intent that will be broadcasted - at this moment
        val intent = Intent(mContext, NoAlarmEventReceiver::class.java)
        intent.action = "action_no_alarm_events"
        intent.putExtra("extraEventId", event.event_id)
        // Offset 2000 differs from the reminder workers' offset of 1000. Event id 5 gives code
        // 2005 and a null id gives 2000; FLAG_UPDATE_CURRENT makes a later run replace the earlier
        // alarm for that event.
        val pendingIntent = PendingIntent.getBroadcast(mContext, ((event.event_id?.toInt() ?: 0) + 2000), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.run {
            // The extra 1000 ms makes the broadcast fire one second after the event's start time.
            val alarmTimeAtUTC = getAlarmTimestamp(alarmDateTime) + 1000
            AlarmManagerCompat.setExactAndAllowWhileIdle(this, AlarmManager.RTC_WAKEUP, alarmTimeAtUTC, pendingIntent)
            Log.d(TAG, "Safe noAlarmEvents notification set to " + Date(alarmTimeAtUTC))
        }
    }

    /**
     * Create a timestamp given local time
     * @return time at UTC in milliseconds
     */
    private fun getAlarmTimestamp(datetime: LocalDateTime): Long {
        // The device's current zone is used, so a scheduled alarm keeps its instant if the zone
        // changes later, until this worker runs again.
        return datetime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    companion object {

        private val TAG = "ScheduleNoAlarmWorker"

        /**
         * Each call enqueues a new, non-unique one-time request, so repeated calls run the worker
         * repeatedly.
         */
        fun enqueueAlarmScheduleRequest(context: Context) {
            Log.d("threads", "enqueueScheduleNoAlarmEventsWorkerRequest")
            val mWorkManager = WorkManager.getInstance(context)
            val mSyncWorkRequest = OneTimeWorkRequest.Builder(ScheduleNoAlarmEventsWorker::class.java)
                    .addTag(TAG)
                    .build()
            mWorkManager.enqueue(mSyncWorkRequest)
        }
    }

}
