package com.taldavel.smsgateway

import kotlin.jvm.internal.Lambda

/**
 * Ignores its argument and always returns null for every item.
 */
internal object ItemContentTypeNull : Lambda<Any?>(1), (Any?) -> Any? {
                override fun invoke(item: Any?): Any? = null
            }
