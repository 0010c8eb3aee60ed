/*
 * A property reference that reads a backup's eventId, used to key list rows; a receiver that is
 * not a backup fails the cast.
 */
package com.taldavel.smsgateway

import com.taldavel.smsgateway.data.SmsBackup
import kotlin.jvm.internal.PropertyReference1Impl

internal object SmsBackupEventIdProperty : PropertyReference1Impl(SmsBackup::class.java, "eventId", "getEventId()Ljava/lang/String;", 0) {
            override fun get(receiver: Any?): Any? = (receiver as SmsBackup).eventId
        }
