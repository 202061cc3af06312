package com.garvetec.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the app and its page alive while a share runs: a foreground service whose one ongoing
 * notification tells the share state that the page last reported (DownloadBridge.transferState).
 */
class GarveTecForegroundService : Service() {

    override fun onCreate() {
        super.onCreate()
        running = true
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
        )
        val text = when (DownloadBridge.transferState) {
            "sending" -> "Sending files"
            "receiving" -> "Receiving files"
            else -> "Waiting for the other side"
        }
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_launcher)
            .setOngoing(true)
            .build()
        // Posting under the same id again updates the notification of a running service.
        startForeground(NOTIFICATION_ID, notification)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "share"
        private const val NOTIFICATION_ID = 1

        /** True from the service's start until it is destroyed; KeepAliveWebView reads it. */
        @Volatile
        var running = false

        /** "idle" stops the service; any other share state starts it, or updates it when it runs. */
        fun update(context: Context, state: String) {
            val intent = Intent(context, GarveTecForegroundService::class.java)
            if (state == "idle") context.stopService(intent) else context.startForegroundService(intent)
        }
    }
}
