package com.taldavel.smsgateway

import android.app.Application
import com.taldavel.smsgateway.network.R2UploadWorker
import com.taldavel.smsgateway.telephony.IncomingNotification

class SmsGatewayApplication : Application() {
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
}
