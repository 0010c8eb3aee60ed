package com.taldavel.smsgateway.telephony

import android.content.Context
import android.telephony.SubscriptionInfo
import android.telephony.SubscriptionManager

class SimRepository(private val context: Context) {
    /**
     * The active SIM with this subscription id, or null when there is none or READ_PHONE_STATE is
     * not granted.
     */
    fun find(subscriptionId: Int): SubscriptionInfo? = try {
        context.getSystemService(SubscriptionManager::class.java)?.getActiveSubscriptionInfo(subscriptionId)
    } catch (exception: SecurityException) {
        null
    }
}
