package com.taldavel.smsgateway.network

object DeliveryRetryPolicy {
    /**
     * Retries only after attempts 1 through 4; zero or negative counts and 5 or more return false,
     * so the fifth attempt is final.
     */
    fun shouldRetry(completedAttempts: Int): Boolean =
        completedAttempts in 1 until 5
}
