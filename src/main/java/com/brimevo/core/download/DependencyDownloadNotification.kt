package com.brimevo.core.download

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import unnamed.Strings

/** The notification channel under which dependency downloads are shown. */
object DependencyDownloadNotification {
    const val CHANNEL_ID = "dependency_download"

    fun createChannel(context: Context) {
        // Channels exist from API 26; creating an existing one again only updates its name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, Strings.dependencyDownloadChannel, NotificationManager.IMPORTANCE_LOW)
        )
    }
}
