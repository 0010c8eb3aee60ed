package com.taldavel.smsgateway.model

import java.net.URI

object SettingsValidator {
    data class Validation(val errors: List<String>) {
        val valid: Boolean get() = errors.isEmpty()
    }

    /**
     * One error per field the screen asks for, in the screen's order.
     */
    fun validate(settings: GatewaySettings): Validation {
        val errors = mutableListOf<String>()
        val url = runCatching { URI(settings.workerUrl.trim()) }.getOrNull()
        if (!"https".equals(url?.scheme, ignoreCase = true) || url?.host.isNullOrBlank()) {
            errors += "Server base URL must be an https:// address"
        }
        if (settings.apiToken.isBlank()) errors += "Bearer token is required"
        if (settings.deviceId.isBlank()) errors += "Device ID is required"
        if (settings.allowedSenders.isEmpty()) errors += "Add at least one allowed sender"
        return Validation(errors)
    }
}
