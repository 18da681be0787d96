/*
 * Turns Firebase Cloud Messaging pushes that carry a notification part into a launch of
 * Activity_NotiMessage. onCreate must run first: it caches the NotificationManager and, on Android
 * O and later, registers the notice channel that buildNotification targets. For each push, the
 * data map becomes intent extras and the click action picks a request code. If the application
 * object reports the app in the foreground, the pending intent fires at once; otherwise a
 * notification carrying it is posted.
 */
package com.zenrarex.xkguard.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.zenrarex.xkguard.R
import com.zenrarex.xkguard.noti.Activity_NotiMessage
import com.zenrarex.xkguard.xkMan

class MessagingService : FirebaseMessagingService() {

    private var notificationManager: NotificationManager? = null

    override fun onCreate() {
        super.onCreate()
        // Channel registration repeats on every service creation, and the notification later built
        // on O and later names this same channel ID.
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notiChannel = NotificationChannel(NOTICE_CHANNEL_ID, getString(R.string.NotificationChannelNameNotice), NotificationManager.IMPORTANCE_DEFAULT)
            notiChannel.description = getString(R.string.NotificationChannelDescNotice)
            notificationManager!!.createNotificationChannel(notiChannel)
        }
    }

    override fun onMessageReceived(message: RemoteMessage?) {
        val noti = message?.notification
        // A null message falls back to an empty map, so the extras loop runs zero times.
        val data = message?.data ?: HashMap<String, String>()
        // Data-only pushes have no notification part and produce neither an activity launch nor a
        // notification.
        if (noti != null) {
            val msg = noti.body ?: ""
            val action = noti.clickAction ?: ""
            val bundle = Bundle()
            for ((key, value) in data) {
                bundle.putString(key, value)
            }
            val intent = Intent(this, Activity_NotiMessage::class.java)
            intent.action = action
            intent.putExtras(bundle)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // The code serves as both the PendingIntent request code and the notification ID. Two
            // "Notice" pushes both get 115, so the second replaces the first notification. An
            // unlisted or empty action keeps 0.
            var noticeRequestCode = 0
            when(action) {
                "com.zenrarex.xkguard.Dialog" -> noticeRequestCode = 113
                "com.zenrarex.xkguard.LinkDialog" -> noticeRequestCode = 114
                "com.zenrarex.xkguard.Notice" -> noticeRequestCode = 115
            }

            // With FLAG_UPDATE_CURRENT, a matching earlier PendingIntent gets its extras
            // overwritten by this push's data instead of keeping the old ones.
            val pintent = PendingIntent.getActivity(this, noticeRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val app = applicationContext as xkMan
            if (app.isForeground()) {
                try {
                    // Sending opens the activity directly without showing anything in the status
                    // bar. A cancelled intent is caught and dropped.
                    pintent.send()
                } catch (e: PendingIntent.CanceledException) {
                }
            } else {
                val notification = createNotification(NOTICE_CHANNEL_ID, msg, pintent)
                notificationManager?.notify(noticeRequestCode, notification)
            }

        }

    }

    /**
     * Passing a null image means buildNotification takes the BigTextStyle branch.
     */
    private fun createNotification(channel: String, message: String, resultIntent: PendingIntent): Notification {
        return buildNotification(channel, message, null, resultIntent)
    }

    private fun buildNotification(channel: String, message: String, bigImage: Bitmap?, resultIntent: PendingIntent): Notification {
        val builder: NotificationCompat.Builder
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            builder = NotificationCompat.Builder(this, channel)
        else
            builder = NotificationCompat.Builder(this)

        var title = getString(R.string.Notification_Title)
        builder.setContentTitle(title)
        builder.setContentText(message)
        builder.setTicker(message)
        builder.setAutoCancel(true)
        builder.setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_stat_noti_white))
        builder.setContentIntent(resultIntent)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(R.drawable.ic_stat_noti_white)
        } else {
            builder.setSmallIcon(R.drawable.app_icon)
        }
        // The expanded style repeats the title and shows the full message, or the picture with the
        // message as summary when an image is given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (bigImage != null) {
                val style = NotificationCompat.BigPictureStyle().setBigContentTitle(title).setSummaryText(message).bigPicture(bigImage)
                builder.setStyle(style)
            } else {
                val style = NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title)
                builder.setStyle(style)
            }
        }

        val audiomanager = xkMan.GetContext().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The default notification sound is always set. Vibration is added only when the ringer is
        // in vibrate mode: no delay, then 1000 ms.
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        if (audiomanager.ringerMode == AudioManager.RINGER_MODE_VIBRATE)
            builder.setVibrate(kotlin.longArrayOf(0, 1000))

        return builder.build()
    }


    companion object {
        internal const val NOTICE_CHANNEL_ID = "com.zenrarex.xkeeperMobile.NOTIFICATION_CHANNEL_NOTICE"
    }

}
