/*
 * Returns the activity's view-model store, read from the activity on each call rather than stored
 * at construction.
 */
package com.taldavel.smsgateway

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore
import kotlin.jvm.internal.Lambda

internal class ActivityStoreProvider(private val activity: ComponentActivity) : Lambda<ViewModelStore>(0), () -> ViewModelStore {
                override fun invoke(): ViewModelStore = activity.viewModelStore
            }
