/*
 * Turns a list position into the key that the function gives for the backup at that index.
 */
package com.taldavel.smsgateway

import com.taldavel.smsgateway.data.SmsBackup
import kotlin.jvm.internal.Lambda

internal class ItemKeyAt(private val itemKey: (SmsBackup) -> String, private val items: List<SmsBackup>) : Lambda<Any>(1), (Int) -> Any {
                override fun invoke(index: Int): Any = itemKey(items[index])
            }
