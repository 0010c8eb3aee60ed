/*
 * Adapts save on the captured view model into a no-argument handler for the Save button.
 */
package com.taldavel.smsgateway

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ViewModelSaveFunction(model: MainViewModel) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "save", "save()V", 0), () -> Any? {
    override fun invoke() {
        (receiver as MainViewModel).save()
    }
}
