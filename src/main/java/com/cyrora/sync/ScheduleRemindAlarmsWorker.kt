/*
 * Schedules next-day reminders. doWork loads the events that getRemindEvents returns for tomorrow,
 * and setRemindAlarms places each reminder on the day before the event's start_date at its
 * alarm_time, falling back to event_time. A reminder is dropped if getEventBy finds an event at
 * that date and time, or if the time is not after now. The rest are grouped by time in a TreeMap,
 * and each one gets an exact broadcast alarm to RemindEventReceiver. doWork must set dao before
 * setRemindAlarms runs, because the latter queries it.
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
import com.cyrora.util.RemindEventReceiver
import java.util.Date
import java.util.TreeMap
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

class ScheduleRemindAlarmsWorker(@param:NonNull private val mContext: Context,
                                 @NonNull workerParams: WorkerParameters) : Worker(mContext, workerParams) {

    /**
     * Set only in doWork; setRemindAlarms reads it for the getEventBy check, so calling it earlier
     * would throw.
     */
    private lateinit var dao: EventDAO

    override fun doWork(): Result {
        Log.d(TAG, "ScheduleRemindAlarmsWorker::doWork")
        // If DBHelper, its db or the DAO is null, nothing is scheduled and the work still reports
        // success.
        DBHelper.getInstance(mContext)?.db?.eventDAO()?.let {
            dao = it

            // With a start_date of tomorrow, the minusDays(1) step below puts the reminder on
            // today, so it survives only if its time is still ahead.
            val remindingDate = LocalDate.now().plusDays(1)
            val events = dao.getRemindEvents(remindingDate)
            setRemindAlarms(events)
        }

        return Result.success()
    }

    private fun setRemindAlarms(events: List<EventEntity>) {
        // order events by reminding DateTime
        val sortedEvents: TreeMap<LocalDateTime, ArrayList<EventEntity>> = TreeMap()

        val nowDateTime = LocalDateTime.now()

        // filter events - we allow only events with the same start date as the first one
        val validDateTimeEvents = events.filter { it.start_date!! == events[0].start_date }

        var remindingDateTime: LocalDateTime?
        var remindingDate: LocalDate
        var start_date: LocalDate?
        var end_date: LocalDate?
        var alarm_time: LocalTime?

        for (event in validDateTimeEvents) {
            start_date = event.start_date
            end_date = event.end_date
            // alarm_time takes priority; event_time is used only when alarm_time is null, and
            // events with neither are skipped below.
            alarm_time = event.alarm_time
            if (alarm_time == null) {
                alarm_time = event.event_time
            }
            if (start_date == null || end_date == null || alarm_time == null) continue

            // Events with a null start_date or end_date are skipped above.
            remindingDate = start_date.minusDays(1)

            // we will set alarm only if we have no event with same date and time
            val events = dao.getEventBy(remindingDate, alarm_time)
            // Any match from getEventBy for that date and time skips this event entirely.
            if (events.isNotEmpty()) continue

            // Example: an event starting tomorrow with alarm 08:00 gives today at 08:00; a run at
            // 07:00 keeps it, and a run at 09:00 drops it.
            remindingDateTime = LocalDateTime.of(remindingDate.year, remindingDate.monthValue, remindingDate.dayOfMonth, alarm_time.hour, alarm_time.minute, alarm_time.second)
            if (remindingDateTime.isAfter(nowDateTime)) {
                // The first event at a given time creates its list, and later events at that exact
                // time join it; the TreeMap yields times in ascending order.
                if (sortedEvents.containsKey(remindingDateTime)) {
                    sortedEvents[remindingDateTime]?.add(event)
                } else {
                    sortedEvents[remindingDateTime] = ArrayList()
                    sortedEvents[remindingDateTime]?.add(event)
                }
            }
        }

        Log.d(TAG, "remind alarms map size: " + sortedEvents.size)

        // schedule alarms with received events
        for ((key, value) in sortedEvents) {
            for (event in value) {
                scheduleRemindAlarmNotification(event, key)
            }
        }

        Log.d(TAG, "remind alarms end")
    }

    private fun scheduleRemindAlarmNotification(event: EventEntity, alarmDateTime: LocalDateTime) {
        // use pending intent that will be broadcasted - at this moment
        val intent = Intent(mContext, RemindEventReceiver::class.java)
        intent.action = "action_remind_events"
        intent.putExtra("extraEventId", event.event_id)
        // Request code is event_id + 1000, so rescheduling an event replaces its pending reminder;
        // the 2-day and 7-day reminders go to other receivers, so their alarms stay apart.
        val pendingIntent = PendingIntent.getBroadcast(mContext, ((event.event_id?.toInt() ?: 0) + 1000), intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.run {
            // The extra 1000 ms makes the broadcast fire one second after the reminder time,
            // converted through the system default zone.
            val alarmTimeAtUTC = getAlarmTimestamp(alarmDateTime) + 1000
            AlarmManagerCompat.setExactAndAllowWhileIdle(this, AlarmManager.RTC_WAKEUP, alarmTimeAtUTC, pendingIntent)
            Log.d(TAG, "Safe remind alarm notification set to " + Date(alarmTimeAtUTC))
        }
    }

    /**
     * Create a timestamp given local time
     * @return time at UTC in milliseconds
     */
    private fun getAlarmTimestamp(datetime: LocalDateTime): Long {
        return datetime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }

    companion object {
        private val TAG = "ScheduleRemindAlarms"

        /**
         * Each call enqueues a new, non-unique one-time request, so repeated calls run the worker
         * repeatedly; the request codes mean that each event's reminder is replaced rather than
         * duplicated.
         */
        fun enqueueAlarmScheduleRequest(context: Context) {
            Log.d("threads", "enqueueAlarmScheduleRequest")
            val mWorkManager = WorkManager.getInstance(context)
            val mSyncWorkRequest = OneTimeWorkRequest.Builder(ScheduleRemindAlarmsWorker::class.java)
                    .addTag(TAG)
                    .build()
            mWorkManager.enqueue(mSyncWorkRequest)
        }
    }

}
