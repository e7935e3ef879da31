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
 * Posts a plain notification for an event and then restarts alarm scheduling.
 */
class NoAlarmEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action

        // Only the "action_no_alarm_events" action is handled; any other broadcast is ignored.
        if(action == "action_no_alarm_events") {
            Log.d("NoAlarmEventReceiver", "NoAlarmEventReceiver onReceive, starting workers...")
            val dbHelper: DBHelper? = DBHelper.getInstance(context)
            val eventDAO: EventDAO? = dbHelper?.db?.eventDAO()

            if (eventDAO == null) {
                return
            }

            // 0 is the default for a missing extra, so an intent without an event id is dropped.
            val eventId = intent.getLongExtra("extraEventId", 0)
            if(eventId == 0L) {
                return
            }

            val events = eventDAO.getEventById(eventId)
            // Exactly one matching row is required; a missing id, or one returning several rows,
            // posts nothing.
            if(events.size != 1) {
                return
            }

            val event = events[0]
            val contText = event.title.toString()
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
                            // Together these reuse an existing MainActivity and deliver
                            // selectedDate to it instead of stacking a new copy.
                            Intent.FLAG_ACTIVITY_CLEAR_TOP  // if instance of MainActivity exits it will be cleared and brought to front
            }
            // The event id as request code gives each event its own PendingIntent, so
            // FLAG_UPDATE_CURRENT never hands one event's selectedDate to another's notification.
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                context,
                eventId.toInt(),
                activityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val notificationManager = NotificationManagerCompat.from(context)


            // Channels exist only from API 26; creating one with the same id again is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationChannel: NotificationChannel = NotificationChannel(
                    "NOTIFICATION_CONSTANTS_CHANNEL_ID",
                    "Calendar notifications",
                    NotificationManager.IMPORTANCE_HIGH
                )
                // The channel is silent, so IMPORTANCE_HIGH gives visibility without sound.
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

            // Each notification gets an id from NotificationID.getID(), so later events show
            // alongside earlier ones.
            val notification = builder.build()

            // Show the notification
            if(notification != null) {
                // notificationId is a unique int for each notification that you must define
                notificationManager.notify(NotificationID.getID(), notification)
            }
            // Re-runs scheduling after firing so the next pending alarm gets set.
            AlarmSchedulerService.startService(context)
        }
    }

    private fun getIconBitmap(context: Context): Bitmap {

        return BitmapFactory.decodeResource(context.resources, R.drawable.forex_metatrader)
    }
}
