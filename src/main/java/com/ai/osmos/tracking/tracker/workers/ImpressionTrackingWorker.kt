package com.ai.osmos.tracking.tracker.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.ads.callback.toConfig
import app.log.OsmosLog
import com.ai.osmos.tracking.data.ImpressionData
import com.ai.osmos.tracking.events.RegisterEvent
import kotlinx.coroutines.CancellationException
import tracking.send.sendAdImpression
import java.util.concurrent.TimeUnit
import kotlin.math.pow

/**
 * Background worker for ad impression tracking with exponential backoff retry
 * 
 * This worker handles impression tracking events in the background, implementing
 * retry logic with exponential backoff for failed tracking attempts.
 */
class ImpressionTrackingWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    
    
    companion object {
        /**
         * Calculates exponential backoff delay based on attempt count
         * @param attemptCount Number of attempts made
         * @return Delay in seconds with 2x multiplier, capped at 5 minutes
         */
        @JvmStatic
        fun computeBackoffDelay(attemptCount: Int): Long {
            val baseDelaySeconds = 2.0
            // 2^attemptCount seconds. Attempt 1 gives 2, attempt 5 gives 32, and attempt 9 gives
            // 512, which is capped to 300. A negative count rounds down to 0.
            val exponentialDelay = baseDelaySeconds.pow(attemptCount).toLong()
            val maxDelaySeconds = 300L // 5 minutes maximum

            val delay = minOf(exponentialDelay, maxDelaySeconds)
            OsmosLog.logOsmos("Calculated backoff delay: ${delay}s for attempt $attemptCount")

            return delay
        }
    }
    
    /**
     * Main work method that processes impression tracking tasks
     * 
     * @return Result.success() if tracking succeeds
     *         Result.failure() otherwise
     */
    override suspend fun doWork(): Result {
        return try {
            val data = ImpressionData.fromWorkData(inputData)
            // Input that cannot be parsed fails at once with no retry, since there is no attempt
            // count to carry forward.
            if (data == null) {
                return Result.failure()
            }
            
            // attemptCount counts the attempts already made, so the attempt now running is shown
            // as attemptCount + 1.
            OsmosLog.logSdk("Processing impression: ${data.uclid} (attempt ${data.attemptCount + 1}/${data.maxRetries})")
            
            // Attempt to track the impression
            val impressionConfig = toConfig(inputData)
            val register = RegisterEvent(impressionConfig)
            val response = register.sendAdImpression(data.cliUbid, data.uclid, data.position)
            
            // A null response counts as a failed send and takes the same retry path as an
            // exception.
            if (response != null) {
                OsmosLog.logSdk("Impression tracked successfully: ${data.uclid}")
                Result.success()
            } else {
                handleImpression(data)
            }
            
        } catch (e: CancellationException) {
            // A stopped or cancelled worker queues no retry: WorkManager reruns work it stopped.
            throw e
        } catch (e: Exception) {
            // The data parsed in the try block is out of scope here, so the input is parsed again.
            // Any other exception from building the config or sending therefore leads to a retry.
            val data = ImpressionData.fromWorkData(inputData)
            if (data != null) {
                handleImpression(data)
            } else {
                Result.failure()
            }
        }
    }
    
    
    /**
     * Handles tracking failure with retry logic
     * @param data The impression data with attempt count
     * @return Result.failure() to mark work as failed
     */
    fun handleImpression(data: ImpressionData): Result {
        val updatedData = data.incrementAttempt()
        
        return if (updatedData.shouldRetry()) {
            OsmosLog.logSdk("Scheduling retry ${updatedData.attemptCount}/${updatedData.maxRetries} for impression: ${data.uclid}")
            
            // Calculate exponential backoff delay
            val delaySeconds = computeBackoffDelay(updatedData.attemptCount)
            val retryData = updatedData.toWorkData()
            scheduleRetry(retryData, delaySeconds)
            
            // Failure is returned even when a retry is queued. The retry runs as a separate
            // request rather than through WorkManager's retry, so the incremented attempt count
            // travels in its own input data.
            Result.failure()
        } else {
            OsmosLog.logSdk("Max retries exceeded for impression: ${data.uclid}. Giving up.")
            Result.failure()
        }
    }
    
    /**
     * Schedules a retry request with the calculated delay
     * @param data The updated impression data with incremented attempt count
     * @param delaySeconds Delay before retry in seconds
     */
    fun scheduleRetry(data: Data, delaySeconds: Long) {
        // If enqueueing throws, the error is only logged and the impression is dropped, because
        // handleImpression returns failure in both branches.
        try {
            val retryRequest = OneTimeWorkRequest.Builder(ImpressionTrackingWorker::class.java)
                .setInputData(Data.Builder().putAll(inputData).putAll(data).build())
                .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .addTag("impression_tracking")
                .build()
            
            WorkManager.getInstance(applicationContext).enqueue(retryRequest)
            OsmosLog.logSdk("Retry work scheduled with ${delaySeconds}s delay")
            
        } catch (e: Exception) {
            OsmosLog.logSdk("Failed to schedule retry work: ${e.message}")
        }
    }
}
