/*
 * Holds one video-progress event as an immutable value that can be packed into WorkManager Data
 * and rebuilt from it, so the event and its retry count carry over between work runs. toWorkData
 * and fromWorkData use the same private keys, and incrementAttempt and shouldRetry together give a
 * bounded number of retries.
 */
package com.ai.osmos.tracking.data

import androidx.work.Data

data class VideoProgressData(
    val uclid: String,
    val cliUbid: String,
    val videoViewSec: Int,
    val videoDurationSec: Int,
    val position: Int = 1,
    val timestamp: Long = System.currentTimeMillis(),
    val attemptCount: Int = 0,
    val maxRetries: Int = 3
) {
    companion object {
        private const val KEY_UCLID = "uclid"
        private const val KEY_CLI_UBID = "cli_ubid"
        private const val KEY_VIDEO_VIEW_SEC = "video_view_sec"
        private const val KEY_VIDEO_DURATION_SEC = "video_duration_sec"
        private const val KEY_POSITION = "position"
        private const val KEY_TIMESTAMP = "timestamp"
        private const val KEY_ATTEMPT_COUNT = "attempt_count"
        private const val KEY_MAX_RETRIES = "max_retries"
        
        const val WORK_TAG_VIDEO_PROGRESS = "video_progress_tracking"
        
        /**
         * Returns null when uclid or cli_ubid is missing, because the elvis return leaves the
         * whole function, or when reading throws. The other fields fall back to the constructor
         * defaults, so a missing timestamp becomes the time of this read rather than the event
         * time.
         */
        fun fromWorkData(data: Data): VideoProgressData? {
            return try {
                VideoProgressData(
                    uclid = data.getString(KEY_UCLID) ?: return null,
                    cliUbid = data.getString(KEY_CLI_UBID) ?: return null,
                    videoViewSec = data.getInt(KEY_VIDEO_VIEW_SEC, 0),
                    videoDurationSec = data.getInt(KEY_VIDEO_DURATION_SEC, 0),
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
    
    fun toWorkData(): Data {
        return Data.Builder()
            .putString(KEY_UCLID, uclid)
            .putString(KEY_CLI_UBID, cliUbid)
            .putInt(KEY_VIDEO_VIEW_SEC, videoViewSec)
            .putInt(KEY_VIDEO_DURATION_SEC, videoDurationSec)
            .putInt(KEY_POSITION, position)
            .putLong(KEY_TIMESTAMP, timestamp)
            .putInt(KEY_ATTEMPT_COUNT, attemptCount)
            .putInt(KEY_MAX_RETRIES, maxRetries)
            .build()
    }
    
    /**
     * Returns a new copy with the count raised by one and leaves the receiver unchanged, so
     * callers must keep the result, for example before calling toWorkData again.
     */
    fun incrementAttempt(): VideoProgressData {
        return copy(attemptCount = attemptCount + 1)
    }
    
    /**
     * With the default maxRetries of 3, counts of 0, 1 and 2 allow a retry and a count of 3 stops
     * it.
     */
    fun shouldRetry(): Boolean {
        return attemptCount < maxRetries
    }
}
