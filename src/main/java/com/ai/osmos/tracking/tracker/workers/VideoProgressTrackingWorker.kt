/*
 * Sends video watch progress in the background under WorkManager, and after a failed try schedules
 * another run of this worker with a delay that doubles per attempt. doWork runs
 * runVideoProgressWork on the IO dispatcher. handleVideoProgress increments the attempt count of
 * VideoProgressData, asks shouldRetry, sizes the wait with computeBackoffDelay and passes the
 * serialized data to scheduleRetry. Each run sees its attempt number only through the input Data
 * that scheduleRetry builds for it.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.log.OsmosLog
import app.tracking.work.runVideoProgressWork
import com.ai.osmos.tracking.data.VideoProgressData
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker for video progress tracking with exponential backoff retry
 */
class VideoProgressTrackingWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {


    /**
     * Main work method that processes video progress tracking tasks
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { runVideoProgressWork() }


    /**
     * Handles video progress tracking with automatic retry logic
     */
    fun handleVideoProgress(data: VideoProgressData): Result {
        // Incrementing first means the retry check uses the count of the next try, not the one
        // that just failed.
        val retryData = data.incrementAttempt()

        return if (retryData.shouldRetry()) {
            OsmosLog.logSdk("Scheduling retry ${retryData.attemptCount}/${retryData.maxRetries} for video progress")

            val delay = computeBackoffDelay(retryData.attemptCount)
            val retryWorkData = retryData.toWorkData()
            scheduleRetry(retryWorkData, delay)

            // Failure ends this run, and tracking continues only in the separate request that
            // scheduleRetry enqueued.
            Result.failure()
        } else {
            OsmosLog.logSdk("Max retries exceeded for video progress. Giving up.")

            // The output carries the viewed and total seconds of the lost event; attempt_count is
            // the value before the increment.
            val errorData = workDataOf("error" to "Max retries exceeded for video progress tracking",
                "uclid" to data.uclid, "video_view_sec" to data.videoViewSec,
                "video_duration_sec" to data.videoDurationSec, "attempt_count" to data.attemptCount)
            Result.failure(errorData)
        }
    }

    /**
     * Schedules a retry after the given delay
     */
    fun scheduleRetry(data: Data, delay: Long) {
        try {
            // Merging puts data on top of the current input, so updated attempt fields override
            // old ones and untouched keys carry over. The run needs a connected network and starts
            // no sooner than delay seconds.
            val retryWork = OneTimeWorkRequestBuilder<VideoProgressTrackingWorker>()
                .setInputData(Data.Builder().putAll(inputData).putAll(data).build()).setInitialDelay(delay, TimeUnit.SECONDS).setConstraints(
                    androidx.work.Constraints.Builder().setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .build()
                ).addTag("video_progress_tracking").build()

            WorkManager.getInstance(applicationContext).enqueue(retryWork)
            OsmosLog.logSdk("Retry work scheduled with ${delay}s delay")
        } catch (e: Exception) {
            // A failure to enqueue is only logged, and the progress event then gets no further
            // try.
            OsmosLog.logSdk("Failed to schedule retry work: ${e.message}")
        }
    }

    companion object {

        /**
         * Calculates exponential backoff delay in seconds, capped at 300 seconds
         */
        @JvmStatic
         fun computeBackoffDelay(attemptCount: Int): Long {
            val baseDelaySeconds = 2.0
            val exponentialDelay = baseDelaySeconds.pow(attemptCount).toLong()
            val maxDelaySeconds = 300L // 5 minutes max

            // Caps the wait at 300 s: attempt 4 yields 16 s and attempt 8 yields 256 s, while
            // attempt 9 would be 512 s and becomes 300 s.
            val delay = minOf(exponentialDelay, maxDelaySeconds)
            OsmosLog.logSdk("Calculated backoff delay: ${delay}s for attempt $attemptCount")

            return delay
        }
    }


}
