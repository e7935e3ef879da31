/*
 * Runs as a WorkManager task that sets exact alarms to remind of events two days before they
 * start. doWork loads events up to two days ahead from EventDAO. setRemindAlarms keeps those
 * sharing the first event's start date, builds each alarm time and groups the events by it.
 * scheduleRemindAlarmNotification then registers one broadcast per event with AlarmManager. dao is
 * assigned in doWork and must be set before setRemindAlarms runs.
 */
package com.cyrora.sync

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.AlarmManagerCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrora.database.DBHelper
import com.cyrora.database.EventDAO
import com.cyrora.database.EventEntity
import com.cyrora.util.Schedule2DaysRemindEventReceiver
import java.util.Date
import java.util.TreeMap
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.ZoneId

class Schedule2DaysRemindAlarmsWorker(private val context: Context, workerParams: WorkerParameters)
    : Worker(context, workerParams) {
    private lateinit var dao: EventDAO

    companion object {
        private val TAG = "Schedule2DaysRemindAla"

        /**
         * Queues a single run of this worker, tagged with TAG and built with no constraints.
         */
        fun enqueueAlarmScheduleRequest(context: Context) {
            Log.d("threads", "enqueueAlarmScheduleRequest")
            val workManager = WorkManager.getInstance(context)
            val request: OneTimeWorkRequest = OneTimeWorkRequest.Builder(Schedule2DaysRemindAlarmsWorker::class.java)
                .addTag(TAG)
                .build()
            workManager.enqueue(request)
        }
    }

    override fun doWork(): Result {
        Log.d(TAG, "Schedule2DaysRemindAlarmsWorker::doWork")
        // If there is no database or DAO, nothing is scheduled, yet the work still reports
        // success.
        DBHelper.getInstance(context)?.db?.eventDAO()?.let {
            dao = it
            val limitDate: LocalDate = LocalDate.now().plusDays(2)
            setRemindAlarms(dao.getRemindEvents(limitDate))
        }
        return Result.success()
    }

    private fun setRemindAlarms(events: List<EventEntity>) {
        val alarmsMap = TreeMap<LocalDateTime, ArrayList<EventEntity>>()

        val now: LocalDateTime = LocalDateTime.now()

        // keep only the events sharing the first event's start date
        val lowestDateEvents: List<EventEntity> = events.filter {
            // Each event needs a non-null start_date or this throws; an empty list never reaches
            // this lambda.
            it.start_date!! == events[0].start_date
        }

        lowestDateEvents.forEach { event ->
            val start = event.start_date
            val end = event.end_date
            val timeToRemind = event.alarm_time ?: event.event_time

            // skip events missing their dates or a reminder time
            if (start == null || end == null || timeToRemind == null) {
                return@forEach
            }

            val preStart = start.minusDays(2)
            // Skips the event when the DAO already holds rows for the day two days before start at
            // the reminder time.
            val alreadyThere = dao.getEventBy(preStart, timeToRemind)
            if (!alreadyThere.isEmpty()) {
                return@forEach
            }

            // An event starting on the 10th with a reminder time of 09:30 gets an alarm on the 8th
            // at 09:30:00.
            val alarmTime: LocalDateTime = LocalDateTime.of(
                preStart.year,
                preStart.monthValue,
                preStart.dayOfMonth,
                timeToRemind.hour,
                timeToRemind.minute,
                timeToRemind.second
            )
            // Alarms at or before now are dropped, so a reminder whose moment has passed is never
            // fired late.
            if (!alarmTime.isAfter(now)) {
                return@forEach
            }

            // TreeMap keeps alarm times in ascending order, so the loop below schedules them
            // earliest first.
            if (alarmsMap.containsKey(alarmTime)) {
                alarmsMap[alarmTime]?.add(event)
            } else {
                alarmsMap[alarmTime] = ArrayList()
                alarmsMap[alarmTime]?.add(event)
            }
        }

        Log.d(TAG, "remind alarms map size: ${alarmsMap.size}")
        for ((alarmTime: LocalDateTime, eventsList: ArrayList<EventEntity>) in alarmsMap)
            for (event: EventEntity in eventsList) {
                scheduleRemindAlarmNotification(event, alarmTime)
            }
        Log.d(TAG, "remind alarms end")
    }

    private fun scheduleRemindAlarmNotification(event: EventEntity, alarmDateTime: LocalDateTime) {
        val intent = Intent(context, Schedule2DaysRemindEventReceiver::class.java)
        intent.action = "action_remind_events"
        intent.putExtra("extraEventId", event.event_id)
        // The request code keys the PendingIntent: event 5 uses 1005, and a null id uses 1000.
        // Scheduling again with the same code reuses that PendingIntent, so AlarmManager replaces
        // the earlier alarm and FLAG_UPDATE_CURRENT refreshes its extras.
        val requestCode = (event.event_id?.toInt() ?: 0) + 1000

        val alarmPendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.run {
            // Fires one second after the computed time.
            val safeTimestamp = getAlarmTimestamp(alarmDateTime) + 1000
            AlarmManagerCompat.setExactAndAllowWhileIdle(alarmManager, AlarmManager.RTC_WAKEUP, safeTimestamp, alarmPendingIntent)
            Log.d(TAG, "Safe remind alarm notification set to " + Date(safeTimestamp))
        }
    }

    private fun getAlarmTimestamp(datetime: LocalDateTime): Long {
        // Reads the local time in the device's current default zone.
        return datetime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    }
}
