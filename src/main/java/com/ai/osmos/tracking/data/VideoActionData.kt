/*
 * Carries one video action, meaning its type and seconds viewed, plus identifiers, position and
 * retry counters, through WorkManager Data. toWorkData writes all eight fields, and fromWorkData
 * reads them back under matching private keys, so adding a field means touching both methods and
 * the key list. incrementAttempt yields a copy with one more attempt, and shouldRetry compares
 * that count with maxRetries.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data

/**
 * Data class for video action tracking information
 */
data class VideoActionData(
    val uclid: String,
    val cliUbid: String,
    val actionType: String,
    val videoViewSec: Int = 0,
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
            .putString(KEY_ACTION_TYPE, actionType)
            .putInt(KEY_VIDEO_VIEW_SEC, videoViewSec)
            .putInt(KEY_POSITION, position)
            .putLong(KEY_TIMESTAMP, timestamp)
            .putInt(KEY_ATTEMPT_COUNT, attemptCount)
            .putInt(KEY_MAX_RETRIES, maxRetries)
            .build()
    }
    
    /**
     * Increment attempt count for retry logic
     */
    fun incrementAttempt(): VideoActionData {
        // The receiver is left unchanged, so callers must use the returned copy.
        return copy(attemptCount = attemptCount + 1)
    }
    
    /**
     * Check if should retry based on current attempt count
     */
    fun shouldRetry(): Boolean {
        // The comparison is strictly less than: with maxRetries 3, counts 0 to 2 allow a retry and
        // 3 does not.
        return attemptCount < maxRetries
    }
    
    companion object {
        private const val KEY_UCLID = "uclid"
        private const val KEY_CLI_UBID = "cli_ubid"
        private const val KEY_ACTION_TYPE = "action_type"
        private const val KEY_VIDEO_VIEW_SEC = "video_view_sec"
        private const val KEY_POSITION = "position"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_ATTEMPT_COUNT = "attempt_count"
        private const val KEY_MAX_RETRIES = "max_retries"
        
        const val WORK_TAG_VIDEO_ACTION = "video_action_tracking"
        
        /**
         * Create VideoActionData from WorkManager Data
         */
        fun fromWorkData(data: Data): VideoActionData? {
            // A missing action_type makes the result null, as do a missing uclid or cli_ubid.
            // videoViewSec defaults to 0, and a missing timestamp becomes the decode time.
            return try {
                VideoActionData(
                    uclid = data.getString(KEY_UCLID) ?: return null,
                    cliUbid = data.getString(KEY_CLI_UBID) ?: return null,
                    actionType = data.getString(KEY_ACTION_TYPE) ?: return null,
                    videoViewSec = data.getInt(KEY_VIDEO_VIEW_SEC, 0),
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
