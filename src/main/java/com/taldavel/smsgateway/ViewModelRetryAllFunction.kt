/*
 * Adapts retryAll on the captured view model into a no-argument handler and discards the Job it
 * returns.
 */
package com.taldavel.smsgateway

import kotlin.jvm.internal.AdaptedFunctionReference

internal class ViewModelRetryAllFunction(model: MainViewModel) : AdaptedFunctionReference(0, model, MainViewModel::class.java, "retryAll", "retryAll()Lkotlinx/coroutines/Job;", 8), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).retryAll()
    }
}
