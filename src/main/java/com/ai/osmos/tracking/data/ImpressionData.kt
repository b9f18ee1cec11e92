/*
 * Carries one impression's identifiers, list position and retry counters through WorkManager.
 * toWorkData flattens them into Data, and fromWorkData rebuilds an instance using the same private
 * key strings. A caller that retries takes the copy from incrementAttempt and checks shouldRetry
 * before scheduling again.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data

/**
 * Data class for impression tracking information
 */
data class ImpressionData(
    val uclid: String,
    val cliUbid: String,
    val position: Int = 1,
    val timestamp: Long = System.currentTimeMillis(),
    val attemptCount: Int = 0,
    val maxRetries: Int = 3
) {
    /**
     * Convert to WorkManager Data for work requests
     */
    fun toWorkData(): Data {
        return Data.Builder()
            .putString(KEY_UCLID, uclid)
            .putString(KEY_CLI_UBID, cliUbid)
            .putInt(KEY_POSITION, position)
            .putLong(KEY_TIMESTAMP, timestamp)
            .putInt(KEY_ATTEMPT_COUNT, attemptCount)
            .putInt(KEY_MAX_RETRIES, maxRetries)
            .build()
    }
    
    /**
     * Increment attempt count for retry logic
     */
    fun incrementAttempt(): ImpressionData {
        // Copies every other field, including the original timestamp, so retries keep the time the
        // instance was first built.
        return copy(attemptCount = attemptCount + 1)
    }
    
    /**
     * Check if should retry based on current attempt count
     */
    fun shouldRetry(): Boolean {
        // Example: with maxRetries 3, this gives true up to attemptCount 2.
        return attemptCount < maxRetries
    }
    
    companion object {
        private const val KEY_UCLID = "uclid"
        private const val KEY_CLI_UBID = "cli_ubid"
        private const val KEY_POSITION = "position"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_ATTEMPT_COUNT = "attempt_count"
        private const val KEY_MAX_RETRIES = "max_retries"
        
        const val WORK_TAG_IMPRESSION = "impression_tracking"
        
        /**
         * Create ImpressionData from WorkManager Data
         */
        fun fromWorkData(data: Data): ImpressionData? {
            // A missing uclid or cli_ubid returns null straight out of the function. Missing
            // numeric values fall back to the constructor's defaults, except a missing timestamp,
            // which becomes the time of decoding rather than the time of the impression.
            return try {
                ImpressionData(
                    uclid = data.getString(KEY_UCLID) ?: return null,
                    cliUbid = data.getString(KEY_CLI_UBID) ?: return null,
                    position = data.getInt(KEY_POSITION, 1),
                    timestamp = data.getLong(KEY_TIMESTAMP, System.currentTimeMillis()),
                    attemptCount = data.getInt(KEY_ATTEMPT_COUNT, 0),
                    maxRetries = data.getInt(KEY_MAX_RETRIES, 3)
                )
            } catch (e: Exception) {
                null
            }
        }
    }
}
