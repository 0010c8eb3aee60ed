/*
 * Applies the content-type function to the backup at a list position; an index outside the list
 * throws.
 */
package com.taldavel.smsgateway

import com.taldavel.smsgateway.data.SmsBackup
import kotlin.jvm.internal.Lambda

internal class ItemContentTypeAt(private val itemContentType: (SmsBackup) -> Any?, private val items: List<SmsBackup>) : Lambda<Any?>(1), (Int) -> Any? {
                override fun invoke(index: Int): Any? = itemContentType(items[index])
            }
