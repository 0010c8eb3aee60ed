package com.taldavel.smsgateway

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable bound to the given model; each invoke calls save() on it.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ViewModelSaveFunction(model: MainViewModel) : FunctionReferenceImpl(0, model, MainViewModel::class.java, "save", "save()V", 0), () -> Unit {
    override fun invoke() {
        (receiver as MainViewModel).save()
    }
}
