package com.taldavel.smsgateway

import android.app.Application
import androidx.work.Configuration
import com.taldavel.smsgateway.network.R2UploadWorker
import com.taldavel.smsgateway.telephony.IncomingNotification

class SmsGatewayApplication : Application(), Configuration.Provider {
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        container = AppContainer(this)
        IncomingNotification.createChannel(this)
        // The container must exist before the worker is queued; this start-up run is not
        // expedited.
        R2UploadWorker.enqueue(this, expedited = false)
        R2UploadWorker.schedulePeriodic(this)
    }

    // WorkManager initialises on demand from here, so it is ready even before the startup provider.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
