/*
 * Keeps the app's single notification channel and builds notifications tied to it. The channel has
 * to be registered before posting, since from Android 8 a notification whose channel does not
 * exist is not shown. The update service and the JavaScript bridge both build their notifications
 * here.
 */
package com.eltenor

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat

object NotificationUtils {

    const val CHANNEL_ID = "fantacalcio_live"

    /**
     * Crea il canale delle notifiche dell'app (goal, assist e aggiornamenti live)
     */
    fun createNotificationChannel(context: Context) {
        // Channels exist only from API 26, so on older versions this does nothing and the
        // builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Aggiornamenti live", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Notifiche di goal e assist in tempo reale"
            val notificationManager = context.getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Costruisce una notifica sul canale dell'app
     */
    fun buildNotification(context: Context, title: String, message: String): Notification {
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()
    }
}
