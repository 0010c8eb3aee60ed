/*
 * Adapts testConnection on the captured view model into a no-argument handler and discards the Job
 * it returns.
 */
package com.taldavel.smsgateway

import kotlin.jvm.internal.AdaptedFunctionReference

internal class ViewModelTestConnectionFunction(model: MainViewModel) : AdaptedFunctionReference(0, model, MainViewModel::class.java, "testConnection", "testConnection()Lkotlinx/coroutines/Job;", 8), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).testConnection()
    }
}
