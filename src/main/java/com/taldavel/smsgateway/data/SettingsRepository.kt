/*
 * Keeps gateway settings in EncryptedSharedPreferences and mirrors them in a StateFlow that
 * observers read. The flow is seeded once by read() at construction and afterwards changed only by
 * save(), which normalizes input, writes it and then publishes it. Changes made to the file by
 * other code are not picked up.
 */
package com.taldavel.smsgateway.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.taldavel.smsgateway.model.GatewaySettings
import com.taldavel.smsgateway.model.SenderFilter
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class SettingsRepository(
    context: Context
) {
    companion object {
        private const val FILE_NAME = "encrypted_gateway_settings"
    }

    private val preferences: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        FILE_NAME,
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * Must stay declared after preferences, because read() uses it during initialization; read()
     * may also write a newly generated device id.
     */
    private val state = MutableStateFlow(read())

    fun observe(): StateFlow<GatewaySettings> = state

    fun current(): GatewaySettings = state.value

    fun save(settings: GatewaySettings) {
        // Round-tripping allowedSenders through format and parse makes the published value equal
        // what read() would rebuild from storage; for example workerUrl " host/api// " becomes
        // "host/api".
        val normalized = settings.copy(
            workerUrl = settings.workerUrl.trim().trimEnd('/'),
            deviceId = settings.deviceId.trim(),
            allowedSenders = SenderFilter.parse(SenderFilter.format(settings.allowedSenders)),
        )
        // apply() writes asynchronously, so the state below updates before the file is persisted.
        preferences.edit()
            .putBoolean("backup_consented", normalized.consented)
            .putString("worker_url", normalized.workerUrl)
            .putString("device_token", normalized.apiToken)
            .putString("backup_device_id", normalized.deviceId)
            .putString("allowed_senders", SenderFilter.format(normalized.allowedSenders))
            .apply()
        state.value = normalized
    }

    private fun read(): GatewaySettings {
        val consented = preferences.getBoolean("backup_consented", false)
        val workerUrl = preferences.getString("worker_url", "") ?: ""
        val apiToken = preferences.getString("device_token", "") ?: ""
        val allowedSenders = SenderFilter.parse(preferences.getString("allowed_senders", "") ?: "")
        val storedId = preferences.getString("backup_device_id", null)
        // First run: create a device id and persist it so it stays stable.
        val deviceId = storedId ?: generateDeviceId().also { value ->
            preferences.edit().putString("backup_device_id", value).apply()
        }
        return GatewaySettings(
            consented = consented,
            workerUrl = workerUrl,
            apiToken = apiToken,
            deviceId = deviceId,
            allowedSenders = allowedSenders,
        )
    }

    /**
     * 12 random bytes encode to 16 URL-safe Base64 characters without padding, giving a
     * 24-character id made of "android-" followed by those 16.
     */
    private fun generateDeviceId(): String {
        val bytes = ByteArray(12)
        SecureRandom().nextBytes(bytes)
        return "android-" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }
}
