package com.taldavel.smsgateway

import com.taldavel.smsgateway.data.SmsBackup
import kotlin.jvm.internal.Lambda

/**
 * Maps a list position to that item's content type; index must be valid.
 */
private class ItemContentTypeAt(private val itemContentType: (SmsBackup) -> Any?, private val items: List<SmsBackup>) : Lambda(1), (Int) -> Any? {
                override fun invoke(index: Int): Any? = itemContentType(items[index])
            }
