/*
 * Returns the activity's default view-model factory, read from the activity on each call rather
 * than stored at construction.
 */
package com.taldavel.smsgateway

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import kotlin.jvm.internal.Lambda

internal class ActivityFactoryProvider(private val activity: ComponentActivity) : Lambda<ViewModelProvider.Factory>(0), () -> ViewModelProvider.Factory {
                override fun invoke(): ViewModelProvider.Factory = activity.defaultViewModelProviderFactory
            }
