package com.taldavel.smsgateway

import kotlin.jvm.internal.Lambda

/**
 * Ignores its argument and always returns null for every item.
 */
private object ItemKeyNull : Lambda(1), (Any?) -> Any? {
                override fun invoke(item: Any?): Any? = null
            }
