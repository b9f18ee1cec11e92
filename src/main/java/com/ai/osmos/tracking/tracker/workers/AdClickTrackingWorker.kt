/*
 * Tracks ad clicks as WorkManager work and, after a failed try, enqueues a new one-time request of
 * this same worker after an exponential delay. doWork runs runAdClickWork on the IO dispatcher.
 * handleAdClick raises the attempt count in AdClickData, asks whether another try is allowed,
 * takes a delay from computeBackoffDelay and passes the serialized data to scheduleRetry. The
 * attempt count reaches the next run only through that request's input Data.
 */
package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import app.log.OsmosLog
import app.tracking.work.runAdClickWork
import com.ai.osmos.tracking.data.AdClickData
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Background worker for ad click tracking with exponential backoff retry
 */
class AdClickTrackingWorker(context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams) {


    /**
     * Main work method that processes ad click tracking tasks
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) { runAdClickWork() }

    /**
     * Handles ad click tracking with automatic retry logic
     */
    fun handleAdClick(data: AdClickData): Result {
        // The count is raised before shouldRetry is asked, so the check and the delay both use the
        // number of the try about to be queued.
        val retryData = data.incrementAttempt()

        return if (retryData.shouldRetry()) {
            OsmosLog.logSdk("Scheduling retry ${retryData.attemptCount}/${retryData.maxRetries} for ad click: ${data.uclid}")

            val delay = computeBackoffDelay(retryData.attemptCount)
            val retryWorkData = retryData.toWorkData()
            scheduleRetry(retryWorkData, delay)

            // This run returns failure, not Result.retry(): the queued request is the retry, so
            // WorkManager's own backoff is not involved.
            Result.failure()
        } else {
            OsmosLog.logSdk("Max retries exceeded for ad click: ${data.uclid}. Giving up.")

            // attempt_count is read from the original data, so it is one below the count that
            // shouldRetry just refused.
            val errorData = workDataOf("error" to "Max retries exceeded for ad click tracking",
                "uclid" to data.uclid, "attempt_count" to data.attemptCount)
            Result.failure(errorData)
        }
    }

    /**
     * Schedules a retry after the given delay
     */
    fun scheduleRetry(data: Data, delay: Long) {
        try {
            // The later putAll wins on shared keys, so the new attempt fields replace the old ones
            // while other input keys carry over.
            val retryWork = OneTimeWorkRequestBuilder<AdClickTrackingWorker>()
                .setInputData(Data.Builder().putAll(inputData).putAll(data).build()).setInitialDelay(delay, TimeUnit.SECONDS).setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                ).addTag("ad_click_tracking").build()

            WorkManager.getInstance(applicationContext).enqueue(retryWork)
            OsmosLog.logSdk("Retry work scheduled with ${delay}s delay")
        } catch (e: Exception) {
            // The error is only logged; handleAdClick still returns failure, so the click gets no
            // further try.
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

            // Attempt 1 gives 2 s and attempt 8 gives 256 s; from attempt 9 on, 512 s and above
            // are cut to 300 s.
            val delay = minOf(exponentialDelay, maxDelaySeconds)
            OsmosLog.logOsmos("Calculated backoff delay: ${delay}s for attempt $attemptCount")

            return delay
        }
    }

}
