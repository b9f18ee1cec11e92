/*
 * Tracks video actions as WorkManager work and retries a failed try by enqueuing a new one-time
 * request of this worker after an exponential delay. doWork runs runVideoActionWork on the IO
 * dispatcher. handleVideoAction raises the attempt count in VideoActionData, checks shouldRetry,
 * takes a delay from computeBackoffDelay and hands the serialized data to scheduleRetry.
 * scheduleRetry merges that data over the current input and enqueues it with a connected-network
 * constraint. Once shouldRetry refuses, the run fails and outputs details of the action.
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
import app.tracking.work.runVideoActionWork
import com.ai.osmos.tracking.data.VideoActionData
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker for video action tracking with exponential backoff retry
 */
class VideoActionTrackingWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {


    /**
     * Main work method that processes video action tracking tasks
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { runVideoActionWork() }

    /**
     * Handles video action tracking with automatic retry logic
     */
    fun handleVideoAction(data: VideoActionData): Result {
        // The incremented copy drives both the retry check and the delay, while the original data
        // still feeds the final error output.
        val retryData = data.incrementAttempt()

        return if (retryData.shouldRetry()) {
            OsmosLog.logSdk("Scheduling retry ${retryData.attemptCount}/${retryData.maxRetries} for video action")

            val delay = computeBackoffDelay(retryData.attemptCount)
            val retryWorkData = retryData.toWorkData()
            scheduleRetry(retryWorkData, delay)

            // This run fails even when a retry is queued, because the enqueued request carries on
            // the tracking.
            Result.failure()
        } else {
            OsmosLog.logSdk("Max retries exceeded for video action. Giving up.")

            val errorData = workDataOf("error" to "Max retries exceeded for video action tracking",
                "uclid" to data.uclid, "action_type" to data.actionType, "attempt_count" to data.attemptCount)
            Result.failure(errorData)
        }
    }

    /**
     * Schedules a retry after the given delay
     */
    fun scheduleRetry(data: Data, delay: Long) {
        try {
            // Keys in data replace same-named keys of this run's input, so the higher attempt
            // count reaches the next run. The request waits at least delay seconds and is tagged
            // video_action_tracking.
            val retryWork = OneTimeWorkRequestBuilder<VideoActionTrackingWorker>()
                .setInputData(Data.Builder().putAll(inputData).putAll(data).build()).setInitialDelay(delay, TimeUnit.SECONDS).setConstraints(
                    androidx.work.Constraints.Builder().setRequiredNetworkType(androidx.work.NetworkType.CONNECTED)
                        .build()
                ).addTag("video_action_tracking").build()

            WorkManager.getInstance(applicationContext).enqueue(retryWork)
            OsmosLog.logSdk("Retry work scheduled with ${delay}s delay")
        } catch (e: Exception) {
            // An enqueue error is swallowed here, so handleVideoAction still returns failure and
            // no retry follows.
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
            // Double pow truncated to Long: attempt 0 gives 1 s, attempt 2 gives 4 s and attempt 5
            // gives 32 s. Past the cap, even an infinite result converts to Long.MAX_VALUE and is
            // cut back to 300.
            val exponentialDelay = baseDelaySeconds.pow(attemptCount).toLong()
            val maxDelaySeconds = 300L // 5 minutes max

            val delay = minOf(exponentialDelay, maxDelaySeconds)
            OsmosLog.logSdk("Calculated backoff delay: ${delay}s for attempt $attemptCount")

            return delay
        }
    }

}
