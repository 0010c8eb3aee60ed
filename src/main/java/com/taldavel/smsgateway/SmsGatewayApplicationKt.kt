/*
 * Gives any Context typed access to the running SmsGatewayApplication.
 */
@file:JvmName("SmsGatewayApplicationKt")

package com.taldavel.smsgateway

import android.content.Context

val Context.gatewayApplication: SmsGatewayApplication
    get() = applicationContext as SmsGatewayApplication
