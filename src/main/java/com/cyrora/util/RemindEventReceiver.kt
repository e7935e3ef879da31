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
import com.cyrora.database.EventDAO
import com.cyrora.sync.AlarmSchedulerService

/**
 * Posts a reminder for an event marked as tomorrow, then reschedules the alarms.
 */
class RemindEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // Only the "action_remind_events" broadcast is handled.
        if (action == "action_remind_events") {
            Log.d("RemindEventReceiver", "RemindEventReceiver onReceive, starting workers...")
            /*
            * Remind events which are happening tomorrow
            * */
            val dbHelper: DBHelper? = DBHelper.getInstance(context)
            val eventDAO: EventDAO? = dbHelper?.db?.eventDAO()

            if (eventDAO == null) {
                return
            }

            // A missing extra reads as 0 and aborts before any database lookup.
            val eventId = intent.getLongExtra("extraEventId", 0)
            if (eventId == 0L) {
                return
            }

            val events = eventDAO.getEventById(eventId)
            // Anything but exactly one row (none or several) is skipped silently.
            if (events.size != 1) {
                return
            }

            val event = events[0]
            // Prefixes the event title with the localized "tomorrow" string.
            val contText = context.getString(R.string.tomorrow) + " " + event.title
            val title = context.getString(R.string.app_name)

            // Create an explicit intent for an Activity in your app
            val activityIntent = Intent(
                context,
                MainActivity::class.java
            ).apply {

                /** Will be used in MainActivity */
                putExtra("selectedDate", event.start_date.toString())

                /** To prevent duplicate activity creation upon Notification click*/
                flags =
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or  // reuse the activity if it is already on top
                            // SINGLE_TOP plus CLEAR_TOP brings back the existing MainActivity with
                            // the new selectedDate instead of a duplicate.
                            Intent.FLAG_ACTIVITY_CLEAR_TOP  // if instance of MainActivity exits it will be cleared and brought to front
            }
            // The event id as request code keeps each event's PendingIntent, and so its
            // selectedDate, apart from the other events' notifications.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                eventId.toInt(),
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notificationManager = NotificationManagerCompat.from(context)


            // Same channel id and settings as NoAlarmEventReceiver; the two receivers must stay in
            // agreement, because a channel's settings don't change once created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel: NotificationChannel = NotificationChannel(
                    "NOTIFICATION_CONSTANTS_CHANNEL_ID",
                    "Calendar notifications",
                    NotificationManager.IMPORTANCE_HIGH
                )
                // No sound on this channel despite the high importance.
                notificationChannel.setSound(null, null)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // Create the notification

            val builder = NotificationCompat.Builder(context, "NOTIFICATION_CONSTANTS_CHANNEL_ID")
                .setLargeIcon(getIconBitmap(context))
                .setContentTitle(title)
                .setContentText(contText)
                .setSmallIcon(R.drawable.forex_metatrader)
                .setCategory(Notification.CATEGORY_ALARM)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOnlyAlertOnce(true)
                .setStyle(NotificationCompat.BigTextStyle().bigText(contText))
                .setAutoCancel(true)

                // Set the intent that will fire when the user taps the notification.
                .setContentIntent(pendingIntent)

            // Notifications get separate ids, so reminders for several events all stay visible.
            val notification = builder.build()

            // Show the notification
            if (notification != null) {
                // notificationId is a unique int for each notification that you must define
                notificationManager.notify(NotificationID.getID(), notification)
            }
            // Reschedules upcoming alarms after each reminder.
            AlarmSchedulerService.startService(context)
        }
    }

    private fun getIconBitmap(context: Context): Bitmap {
        return BitmapFactory.decodeResource(context.resources, R.drawable.forex_metatrader)
    }
}
