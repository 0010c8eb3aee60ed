package com.taldavel.smsgateway

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to the given model; each invoke calls save() on it.
 */
private class ViewModelSaveFunction(model: MainViewModel) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "save", "save()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainViewModel).save()
    }
}
