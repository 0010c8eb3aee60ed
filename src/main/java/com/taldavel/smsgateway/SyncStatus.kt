/*
 * Holds the sync counts and the last upload time, which is null when none is known.
 */
package com.taldavel.smsgateway

data class SyncStatus(val pending: Int = 0, val failed: Int = 0, val lastUpload: Long? = null)
