/*
 * Builds the shared dependencies once from the application context. These are settings storage, a
 * Room database with one registered migration, SIM access and an SMS sender.
 */
package com.taldavel.smsgateway

import android.content.Context
import androidx.room.Room
import com.taldavel.smsgateway.data.GatewayDatabase
import com.taldavel.smsgateway.data.MIGRATION_1_2
import com.taldavel.smsgateway.data.SettingsRepository
import com.taldavel.smsgateway.telephony.SimRepository
import com.taldavel.smsgateway.telephony.SmsSender

class AppContainer(context: Context) {
    /**
     * Keeping the application context stops the container from holding a shorter-lived context
     * such as an Activity.
     */
    private val appContext = context.applicationContext

    val settings = SettingsRepository(appContext)

    val database: GatewayDatabase = Room.databaseBuilder(
        appContext,
        GatewayDatabase::class.java,
        "sms-gateway.db",
    ).addMigrations(MIGRATION_1_2).build()

    val sims = SimRepository(appContext)

    /**
     * The sender shares this database instance's DAO.
     */
    val smsSender = SmsSender(appContext, database.gatewayDao())
}
