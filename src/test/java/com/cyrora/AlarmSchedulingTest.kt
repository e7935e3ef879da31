/*
 * Drives the four schedule workers against Robolectric's AlarmManager and NotificationManager
 * shadows. Rows are written straight into the Room table, a worker is enqueued under TestApp's
 * WorkManager, and its one alarm is checked for time and receiver. The alarm is then fired, so the
 * receiver posts a notification and starts AlarmSchedulerService again. The database singleton is
 * closed and cleared after each test, so the next test gets a fresh database. Receivers are also
 * called directly to check ids, actions and the date each notification opens.
 */
package com.cyrora

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.cyrora.database.DBHelper
import com.cyrora.sync.AlarmSchedulerService
import com.cyrora.sync.CheckAlarmWorker
import com.cyrora.sync.Schedule2DaysRemindAlarmsWorker
import com.cyrora.sync.Schedule7DaysRemindAlarmsWorker
import com.cyrora.sync.ScheduleNoAlarmEventsWorker
import com.cyrora.sync.ScheduleRemindAlarmsWorker
import com.cyrora.util.NoAlarmEventReceiver
import com.cyrora.util.RemindEventReceiver
import com.cyrora.util.Schedule2DaysRemindEventReceiver
import com.cyrora.util.Schedule7DaysRemindEventReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.LocalTime
import org.threeten.bp.ZoneId

/**
 * The alarm check, the four schedule workers and the receivers their alarms reach.
 * Events lie far enough ahead that every reminder moment is still to come, whatever the time.
 */
@RunWith(AppTestRunner::class)
class AlarmSchedulingTest {
    private lateinit var app: App
    /**
     * Every event date is an offset from this, so the expected moments hold on any day.
     */
    private val today = LocalDate.now()
    private val ten = LocalTime.of(10, 0)

    /**
     * Getters, so each use reads the services of the current test's application.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication() as App
    }

    @After
    fun forgetDatabase() {
        // Closing alone would leave the singleton holding a closed database; clearing its private
        // instance field by reflection makes the next getInstance build a new one.
        DBHelper.getInstance(app).db.close()
        DBHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    /**
     * Writes through the raw SQLite handle in ISO text, the form Converters stores, and returns
     * the new row id, which is the event_id passed to the receivers.
     */
    private fun insertEvent(title: String, start: LocalDate, time: LocalTime?, alarm: LocalTime? = null): Long {
        val values = ContentValues()
        values.put("title", title)
        values.put("start_date", start.toString())
        values.put("end_date", start.toString())
        values.put("event_time", time?.toString())
        values.put("alarm_time", alarm?.toString())
        return DBHelper.getInstance(app).db.openHelper.writableDatabase
            .insert("events", SQLiteDatabase.CONFLICT_ABORT, values)
    }

    /** Runs a schedule worker, checks its one alarm, fires it and checks what was posted. */
    private fun assertRemindsOnce(enqueue: (Context) -> Unit, receiver: Class<*>, remindAt: LocalDateTime,
                                  text: String, start: LocalDate) {
        // Cleared first, so the service start checked at the end comes from the fired receiver and
        // not from the app's start-up check.
        shadowOf(app).clearStartedServices()
        enqueue(app)
        // single() fails if the worker set no alarm or more than one.
        val alarm = alarms.scheduledAlarms.single()
        // The trigger is one second after the reminder moment in the device zone; a reminder at
        // 09:15 expects the epoch millis of 09:15:01 that day.
        assertEquals(remindAt.plusSeconds(1).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), alarm.triggerAtMs)
        assertEquals(receiver.name, shadowOf(alarm.operation).savedIntent.component?.className)

        // send() only queues the broadcast, and idling the main looper delivers it to the
        // receiver.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        val posted = notifications.single()
        assertEquals(app.getString(R.string.app_name), posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A tap must open MainActivity on the event's start date, not on the day of the reminder.
        val tap = shadowOf(posted.contentIntent!!).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals(start.toString(), tap.getStringExtra("selectedDate"))
        // Scheduling runs again after each notification.
        assertEquals(AlarmSchedulerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun appStartRunsTheAlarmCheckThatQueuesTheFourScheduleWorkers() {
        val workManager = WorkManager.getInstance(app)
        // KEEP in App.onCreate leaves exactly one entry under the check's unique name.
        assertEquals(1, workManager.getWorkInfosForUniqueWork(CheckAlarmWorker.TAG).get().size)
        // The check's first run comes with the start, and starts the scheduler service.
        val serviceIntent = shadowOf(app).nextStartedService
        assertEquals(AlarmSchedulerService::class.java.name, serviceIntent.component?.className)

        // Runs the service with the very intent the check started, which makes it queue the
        // workers.
        Robolectric.buildService(AlarmSchedulerService::class.java, serviceIntent).create().startCommand(0, 1)

        val workers = listOf(ScheduleRemindAlarmsWorker::class.java, Schedule2DaysRemindAlarmsWorker::class.java,
            Schedule7DaysRemindAlarmsWorker::class.java, ScheduleNoAlarmEventsWorker::class.java)
        // The workers' states are polled for up to 10 s, and the final assert turns a timeout into
        // a failure.
        val deadline = System.currentTimeMillis() + 10_000
        fun succeeded() = workers.all { worker ->
            workManager.getWorkInfosByTag(worker.name).get().any { it.state == WorkInfo.State.SUCCEEDED }
        }
        while (!succeeded() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(succeeded())
    }

    @Test
    fun remindsTheDayBefore() {
        val start = today.plusDays(2)
        // Only the earliest start date is reminded, whatever the order the rows were put in.
        insertEvent("Later", start.plusDays(1), ten)
        // Dentist's reminder uses its alarm_time 09:15 rather than its 18:30 event time; with the
        // start at today+2, that is today+1 at 09:15:01.
        insertEvent("Dentist", start, LocalTime.of(18, 30), LocalTime.of(9, 15))
        assertRemindsOnce({ ScheduleRemindAlarmsWorker.enqueueAlarmScheduleRequest(it) }, RemindEventReceiver::class.java,
            start.minusDays(1).atTime(9, 15), app.getString(R.string.tomorrow) + " Dentist", start)
    }

    @Test
    fun remindsTwoDaysBefore() {
        // Flight has no alarm_time, so its 07:00 event time is used: today+3 minus two days gives
        // today+1 at 07:00:01.
        val start = today.plusDays(3)
        insertEvent("Flight", start, LocalTime.of(7, 0))
        assertRemindsOnce({ Schedule2DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(it) }, Schedule2DaysRemindEventReceiver::class.java,
            start.minusDays(2).atTime(7, 0), app.getString(R.string.after_2_days) + " Flight", start)
    }

    @Test
    fun remindsSevenDaysBefore() {
        // Concert at 20:00 on today+8 is reminded on today+1 at 20:00:01, still in the future.
        val start = today.plusDays(8)
        insertEvent("Concert", start, LocalTime.of(20, 0))
        assertRemindsOnce({ Schedule7DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(it) }, Schedule7DaysRemindEventReceiver::class.java,
            start.minusDays(7).atTime(20, 0), app.getString(R.string.after_7_days) + " Concert", start)
    }

    @Test
    fun notifiesEventsWithNoAlarmAtTheirStart() {
        val start = today.plusDays(1)
        insertEvent("Later", start.plusDays(1), ten)
        insertEvent("Meeting", start, ten)
        // Gym has an alarm time, so only Meeting qualifies on the earliest no-alarm date, and
        // Later, a day further, is skipped; the text is the bare title with no day prefix.
        insertEvent("Gym", start, LocalTime.of(7, 0), LocalTime.of(6, 0))
        assertRemindsOnce({ ScheduleNoAlarmEventsWorker.enqueueAlarmScheduleRequest(it) }, NoAlarmEventReceiver::class.java,
            start.atTime(ten), "Meeting", start)
    }

    @Test
    fun workersSetNoAlarmWithoutTimeOrPastOrAtAnotherEvent() {
        val db = DBHelper.getInstance(app).db
        // Each case starts from an empty table and expects the worker to finish SUCCEEDED without
        // setting any alarm.
        fun assertNoAlarm(worker: Class<out ListenableWorker>, enqueue: (Context) -> Unit, events: () -> Unit) {
            db.clearAllTables()
            events()
            enqueue(app)
            assertTrue(alarms.scheduledAlarms.isEmpty())
            assertTrue(WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get().all { it.state == WorkInfo.State.SUCCEEDED })
        }
        val reminders = listOf(
            Triple(ScheduleRemindAlarmsWorker::class.java, 1L, { c: Context -> ScheduleRemindAlarmsWorker.enqueueAlarmScheduleRequest(c) }),
            Triple(Schedule2DaysRemindAlarmsWorker::class.java, 2L, { c: Context -> Schedule2DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(c) }),
            Triple(Schedule7DaysRemindAlarmsWorker::class.java, 7L, { c: Context -> Schedule7DaysRemindAlarmsWorker.enqueueAlarmScheduleRequest(c) }))
        // days is the worker's lead; for 2, "No time" lies on today+3 with no time, and "Past"
        // starts at today+2 midnight, so its moment is today at 00:00, already gone.
        for ((worker, days, enqueue) in reminders) {
            assertNoAlarm(worker, enqueue) { insertEvent("No time", today.plusDays(days + 1), null) }
            assertNoAlarm(worker, enqueue) { insertEvent("Past", today.plusDays(days), LocalTime.MIDNIGHT) }
            // The reminder moment of "Later" is when "Taken" starts (the one-day worker's window
            // would hold "Taken" itself).
            if (days > 1) assertNoAlarm(worker, enqueue) {
                insertEvent("Later", today.plusDays(days + 1), ten)
                insertEvent("Taken", today.plusDays(1), ten)
            }
        }
        val noAlarm = { c: Context -> ScheduleNoAlarmEventsWorker.enqueueAlarmScheduleRequest(c) }
        assertNoAlarm(ScheduleNoAlarmEventsWorker::class.java, noAlarm) { insertEvent("No time", today.plusDays(1), null) }
        // Past starts at midnight today, so its own moment has already gone.
        assertNoAlarm(ScheduleNoAlarmEventsWorker::class.java, noAlarm) { insertEvent("Past", today, LocalTime.MIDNIGHT) }
    }

    /**
     * The three reminder receivers share one action, while the no-alarm receiver has its own.
     */
    private val receivers: Map<BroadcastReceiver, String> = mapOf(
        RemindEventReceiver() to "action_remind_events",
        Schedule2DaysRemindEventReceiver() to "action_remind_events",
        Schedule7DaysRemindEventReceiver() to "action_remind_events",
        NoAlarmEventReceiver() to "action_no_alarm_events")

    @Test
    fun receiversPostNothingForMissingOrUnknownIdOrAnotherAction() {
        val id = insertEvent("Dentist", today.plusDays(2), ten)
        shadowOf(app).clearStartedServices()
        // For each receiver: no id extra, an id one past the only row, and the right id under a
        // foreign action; none of these may post or restart the scheduler.
        for ((receiver, action) in receivers) {
            receiver.onReceive(app, Intent(action))
            receiver.onReceive(app, Intent(action).putExtra("extraEventId", id + 1))
            receiver.onReceive(app, Intent("action_other").putExtra("extraEventId", id))
        }
        assertTrue(notifications.isEmpty())
        // null means no service was started since the clear above.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun notificationsOfTwoEventsOpenTheirOwnDates() {
        val first = insertEvent("Dentist", today.plusDays(2), ten)
        val second = insertEvent("Flight", today.plusDays(3), ten)
        // Each of the four receivers handles both ids, giving eight notifications.
        for ((receiver, action) in receivers) {
            receiver.onReceive(app, Intent(action).putExtra("extraEventId", first))
            receiver.onReceive(app, Intent(action).putExtra("extraEventId", second))
        }
        val dates = notifications.map { shadowOf(it.contentIntent!!).savedIntent.getStringExtra("selectedDate") }
        // Each tap intent keeps its own event's date, so the sorted ISO dates hold four of today+2
        // followed by four of today+3.
        assertEquals(List(4) { today.plusDays(2).toString() } + List(4) { today.plusDays(3).toString() }, dates.sorted())
    }
}
