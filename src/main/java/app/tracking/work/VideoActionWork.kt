/*
 * Runs one queued video action send for a WorkManager worker: VideoActionData and config are read
 * from inputData, RegisterEvent.sendVideoAction posts the view seconds and action type, and the
 * outcome becomes a Result. Success output echoes uclid, action type, "success" and the attempt
 * count. A null result or a thrown send is passed to handleVideoAction. Unreadable data or any
 * other exception yields a failure with an error message.
 */
package app.tracking.work

import androidx.work.Data
import androidx.work.ListenableWorker
import app.ads.callback.toConfig
import app.log.OsmosLog
import com.ai.osmos.tracking.data.VideoActionData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import kotlinx.coroutines.CancellationException
import tracking.send.sendVideoAction

suspend fun VideoActionTrackingWorker.runVideoActionWork(): ListenableWorker.Result {
    return try {
        // The elvis return leaves the whole function at once, so missing data produces only this
        // failure and nothing is logged.
        val actionData = VideoActionData.fromWorkData(inputData)
            ?: return ListenableWorker.Result.failure(
                Data.Builder().putString("error", "Invalid video action data").build()
            )

        // Logged without a debug check, because config is not read until after this line.
        OsmosLog.logSdk("Processing video action: ${actionData.actionType}, attempt: ${actionData.attemptCount}")

        // Read inside the outer try, unlike the ad click path, so an exception from config parsing
        // becomes a failure result instead of escaping.
        val config = toConfig(inputData)
        val registerEvent = RegisterEvent(config)

        try {
            // Values from the stored data are passed on unchanged, in the order cliUbid, uclid,
            // seconds, action type.
            val result = registerEvent.sendVideoAction(
                actionData.cliUbid,
                actionData.uclid,
                actionData.videoViewSec,
                actionData.actionType
            )

            if (result != null) {
                OsmosLog.logSdk("Video action tracked successfully: ${actionData.actionType}")
                // The output keys mirror the ad click worker's, plus action_type.
                ListenableWorker.Result.success(
                    Data.Builder()
                        .putString("uclid", actionData.uclid)
                        .putString("action_type", actionData.actionType)
                        .putString("result", "success")
                        .putInt("attempt_count", actionData.attemptCount)
                        .build()
                )
            } else {
                // A null result and a thrown send share this path, so handleVideoAction decides
                // the outcome.
                handleVideoAction(actionData)
            }

        } catch (e: CancellationException) {
            // A stopped or cancelled worker queues no retry: WorkManager reruns work it stopped.
            throw e
        } catch (e: Exception) {
            // Logged without a debug check, unlike the ad click worker's warning.
            OsmosLog.logSdk("Video action tracking failed: ${e.message}")
            handleVideoAction(actionData)
        }

    } catch (e: Exception) {
        // Also catches exceptions from handleVideoAction in the inner catch. This catch logs
        // nothing, and the failure is not retried.
        ListenableWorker.Result.failure(
            Data.Builder().putString("error", "Worker execution failed: ${e.message}").build()
        )
    }
}
