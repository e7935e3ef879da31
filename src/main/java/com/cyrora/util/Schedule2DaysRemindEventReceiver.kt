/*
 * Posts a reminder notification for one stored event when a broadcast with action
 * action_remind_events arrives carrying the event's id in extraEventId. onReceive walks DBHelper,
 * its database and the event DAO, loads the event, and builds a message from the after_2_days
 * string plus the event title. It attaches a MainActivity intent holding the event's start date,
 * makes sure the notification channel exists on API 26 and up, posts the notification, and then
 * starts AlarmSchedulerService. A null anywhere in the database chain, a missing id, or a lookup
 * that does not return exactly one event ends the call with nothing posted and the service not
 * started.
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

class Schedule2DaysRemindEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action fall straight through, so the receiver does nothing for
        // them.
        if (intent.action == "action_remind_events") {
            Log.d("Schedule2DaysReceiver", "Schedule2DaysRemindEventReceiver onReceive, starting workers...")
            val dbHelper = DBHelper.getInstance(context)
            if (dbHelper != null) {
                val db = dbHelper.getDB()
                if (db != null) {
                    val eventDAO = db.eventDAO()
                    if (eventDAO != null) {
                        val eventId = intent.getLongExtra("extraEventId", 0L)
                        // A missing extra reads as the default 0L, and 0 counts as "no event", so
                        // the method returns before touching the DAO.
                        if (eventId == 0L) return
                        val events = eventDAO.getEventById(eventId)
                        // If no row or several rows come back, both the notification and the
                        // AlarmSchedulerService start are skipped.
                        if (events.size == 1) {
                            val eventEntity = events[0]
                            // For an event titled "Payroll", the message is the after_2_days text,
                            // a single space, then "Payroll".
                            val message = context.getString(R.string.after_2_days) + " " + eventEntity.title
                            val notificationIntent = Intent(context, MainActivity::class.java)
                            notificationIntent.putExtra("selectedDate", eventEntity.start_date.toString())
                            // If MainActivity is already on top, SINGLE_TOP hands it the intent
                            // instead of creating a new instance, and CLEAR_TOP drops any
                            // activities stacked above it.
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            // The event id as request code gives every reminder its own
                            // PendingIntent, so tapping an older notification opens its own date.
                            val pendingIntent = PendingIntent.getActivity(context,
                                    eventId.toInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)
                            val notificationManagerCompat = NotificationManagerCompat.from(context)
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                val notificationChannel = NotificationChannel(
                                        "NOTIFICATION_CONSTANTS_CHANNEL_ID", "Calendar notifications",
                                        NotificationManager.IMPORTANCE_HIGH)
                                // A null sound makes the channel silent; a channel's sound can't
                                // be changed once it is created, so later runs that re-create this
                                // id keep the first settings.
                                notificationChannel.setSound(null, null)
                                notificationManagerCompat.createNotificationChannel(notificationChannel)
                            }
                            // On API 26 and up, the channel's IMPORTANCE_HIGH decides how
                            // intrusive the notification is; PRIORITY_DEFAULT only matters on
                            // older versions.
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
                                // The id comes from NotificationID.getID(); posting again with an
                                // id that is already showing replaces that notification.
                                notificationManagerCompat.notify(NotificationID.getID(), notification)
                            }
                            AlarmSchedulerService.startService(context)
                        }
                    }
                }
            }
        }
    }

    private fun getIconBitmap(context: Context): Bitmap? {
        // decodeResource returns null if the resource can't be decoded as a bitmap, and
        // setLargeIcon accepts null, so the notification then shows without a large icon.
        return BitmapFactory.decodeResource(context.resources, R.drawable.forex_metatrader)
    }
}
