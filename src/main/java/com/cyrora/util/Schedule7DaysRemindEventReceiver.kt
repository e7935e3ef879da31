/*
 * Shows a notification for one stored event when an action_remind_events broadcast delivers that
 * event's id in extraEventId. The receiver goes from DBHelper to the database to the event DAO,
 * finds the event, and prefixes its title with the after_7_days string. Tapping the notification
 * opens MainActivity with the event's start date under selectedDate. The channel is created on API
 * 26 and up before posting, and AlarmSchedulerService is started afterwards. Every failed null
 * check, a zero id, or a result that is not exactly one event returns quietly, so nothing is
 * posted and the service is not started.
 */
package com.cyrora.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.cyrora.MainActivity
import com.cyrora.R
import com.cyrora.database.DBHelper
import com.cyrora.sync.AlarmSchedulerService

class Schedule7DaysRemindEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only this action is handled; any other intent reaching the receiver is ignored.
        if (intent.action == "action_remind_events") {
            Log.d("Schedule7DaysReceiver", "Schedule7DaysRemindEventReceiver onReceive, starting workers...")
            val dbHelper = DBHelper.getInstance(context)
            if (dbHelper != null) {
                val db = dbHelper.getDB()
                if (db != null) {
                    val eventDAO = db.eventDAO()
                    if (eventDAO != null) {
                        val eventId = intent.getLongExtra("extraEventId", 0L)
                        // getLongExtra yields 0L when extraEventId is absent, and that value is
                        // treated as "no event", so the method returns before running a query.
                        if (eventId == 0L) return
                        // Reminds only when the id matches exactly one row.
                        val events = eventDAO.getEventById(eventId)
                        if (events.size == 1) {
                            val eventEntity = events[0]
                            // With a title of "Dentist", the text reads as the after_7_days
                            // string, then a space, then "Dentist".
                            val message = context.getString(R.string.after_7_days) + " " + eventEntity.title
                            val notificationIntent = Intent(context, MainActivity::class.java)
                            // The start date goes in as its string form under selectedDate, which
                            // is the key MainActivity receives when the notification is tapped.
                            notificationIntent.putExtra("selectedDate", eventEntity.start_date.toString())
                            // SINGLE_TOP routes the intent to an existing top instance of
                            // MainActivity, and CLEAR_TOP removes activities above it, so the tap
                            // does not pile up copies.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            // The event id as request code keeps this event's selectedDate apart
                            // from the other events' notifications.
                            val pendingIntent = PendingIntent.getActivity(context,
                                    eventId.toInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                            val notificationManagerCompat = NotificationManagerCompat.from(context)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                val notificationChannel = NotificationChannel(
                                        "NOTIFICATION_CONSTANTS_CHANNEL_ID", "Calendar notifications",
                                        NotificationManager.IMPORTANCE_HIGH)
                                // The channel is silenced here, and since a channel's sound is
                                // fixed once it exists, re-creating the same channel id on later
                                // runs leaves its first settings in place.
                                notificationChannel.setSound(null, null)
                                notificationManagerCompat.createNotificationChannel(notificationChannel)
                            }
                            val builder: NotificationCompat.Builder = NotificationCompat.Builder(context,
                                    "NOTIFICATION_CONSTANTS_CHANNEL_ID")
                                    .setLargeIcon(getIconBitmap(context))
                                    .setContentTitle(context.getString(R.string.app_name))
                                    .setContentText(message)
                                    .setSmallIcon(R.drawable.forex_metatrader)
                                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                    .setOnlyAlertOnce(true)
                                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                                    .setAutoCancel(true).setContentIntent(pendingIntent)
                            val notification: Notification? = builder.build()
                            if (notification != null) {
                                // NotificationID.getID() provides the notification id, and reusing
                                // an id that is still showing replaces the earlier notification.
                                notificationManagerCompat.notify(NotificationID.getID(), notification)
                            }
                            // Reached only after exactly one matching event was found and its
                            // notification was built.
                            AlarmSchedulerService.startService(context)
                        }
                    }
                }
            }
        }
    }

    private fun getIconBitmap(context: Context): Bitmap? {
        // Returns null if the drawable cannot be decoded to a bitmap; setLargeIcon accepts null,
        // leaving the notification without a large icon.
        return BitmapFactory.decodeResource(context.resources, R.drawable.forex_metatrader)
    }
}
