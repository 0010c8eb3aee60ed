/*
 * Supplies view-model creation extras for an activity on demand.
 */
package com.taldavel.smsgateway

import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.jvm.internal.Lambda

internal class ActivityCreationExtrasProvider(private val extrasProducer: (() -> CreationExtras)?, private val activity: ComponentActivity) : Lambda<CreationExtras>(0), () -> CreationExtras {
                override fun invoke(): CreationExtras {
                    // A null producer, not an empty result, is what selects the activity's default
                    // extras.
                    return extrasProducer?.invoke() ?: activity.defaultViewModelCreationExtras
                }
            }
