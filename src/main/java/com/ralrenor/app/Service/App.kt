package com.ralrenor.app.Service

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/**
 * Application subclass whose onCreate runs before any service, so the channel exists before
 * BluetoothService posts to it.
 */
class App : Application() {

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Notification channels are only available in OREO and higher.
        // So, add a check on SDK version.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            // Create the NotificationChannel with all the parameters.
            val notificationChannel = NotificationChannel(
                CHANNEL_ID, "Near Bee Distance", NotificationManager.IMPORTANCE_LOW)

            // createNotificationChannel on an existing ID keeps the user's settings, so repeating
            // this on each start is harmless.
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }

    companion object {
        const val CHANNEL_ID = "com.ralrenor.app"
    }

}
