package com.taldavel.smsgateway.telephony

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

object IncomingNotification {
    fun createChannel(context: Context) {
        val channel = NotificationChannel("incoming_sms", "Incoming SMS", NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
