package com.eltenor

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Servizio in primo piano che tiene attivi gli aggiornamenti live mentre l'app è in background
 */
class UpdateService : Service() {

    private val NOTIFICATION_ID = 1

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationUtils.buildNotification(this, getString(R.string.app_name), "Aggiornamenti live attivi")
        startForeground(NOTIFICATION_ID, notification)
        Log.d("UpdateService", "Servizio di aggiornamento avviato")

        // Riavvia il servizio se viene terminato dal sistema
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
