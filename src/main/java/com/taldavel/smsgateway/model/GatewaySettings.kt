package com.taldavel.smsgateway.model

/** Gateway configuration. */
data class GatewaySettings(
    val consented: Boolean = false,
    val workerUrl: String = "",
    val apiToken: String = "",
    val deviceId: String = "",
    val allowedSenders: List<String> = emptyList(),
)
