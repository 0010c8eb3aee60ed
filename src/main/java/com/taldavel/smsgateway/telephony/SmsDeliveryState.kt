package com.taldavel.smsgateway.telephony

import com.taldavel.smsgateway.data.EventStatus

object SmsDeliveryState {
    /**
     * A single failed part fails the event; otherwise it is Delivered, then Sent, once every part
     * has got that far.
     */
    fun resolve(totalParts: Int, sentParts: Int, deliveredParts: Int, failedParts: Int): String = when {
        failedParts > 0 -> EventStatus.FAILED
        totalParts > 0 && deliveredParts >= totalParts -> EventStatus.DELIVERED
        totalParts > 0 && sentParts >= totalParts -> EventStatus.SENT
        else -> EventStatus.PENDING
    }
}
