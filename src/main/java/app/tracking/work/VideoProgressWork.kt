/*
 * Runs one queued video progress send for a WorkManager worker: VideoProgressData and config come
 * from inputData, RegisterEvent.sendVideoProgress posts how many seconds were viewed out of the
 * duration, and the outcome becomes a Result. Success output echoes uclid, both second counts,
 * "success" and the attempt count. A null result or a thrown send is passed to
 * handleVideoProgress. Unreadable data or another exception becomes a failure carrying an error
 * message.
 */
package app.tracking.work

import androidx.work.Data
import androidx.work.ListenableWorker
import app.ads.callback.toConfig
import app.log.OsmosLog
import com.ai.osmos.tracking.data.VideoProgressData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker
import kotlinx.coroutines.CancellationException
import tracking.send.sendVideoProgress

suspend fun VideoProgressTrackingWorker.runVideoProgressWork(): ListenableWorker.Result {
    return try {
        // Missing or unreadable data returns this failure straight away, before anything is logged
        // or sent.
        val videoData = VideoProgressData.fromWorkData(inputData)
            ?: return ListenableWorker.Result.failure(
                Data.Builder().putString("error", "Invalid video progress data").build()
            )

        // Logs without a debug check because config is only read below. A 12 second view of a 30
        // second video prints as "12s/30s".
        OsmosLog.logSdk("Processing video progress: ${videoData.videoViewSec}s/${videoData.videoDurationSec}s, attempt: ${videoData.attemptCount}")

        // Config errors thrown here land in the outer catch and become a failure result.
        val config = toConfig(inputData)
        // Built for each run from this work's config, so each send uses the settings stored with
        // that work.
        val registerEvent = RegisterEvent(config)

        try {
            // The argument order is cliUbid, uclid, view seconds, duration seconds, all taken
            // unchanged from the stored data.
            val result = registerEvent.sendVideoProgress(
                videoData.cliUbid,
                videoData.uclid,
                videoData.videoViewSec,
                videoData.videoDurationSec
            )

            if (result != null) {
                OsmosLog.logSdk("Video progress tracked successfully: ${videoData.videoViewSec}s/${videoData.videoDurationSec}s")
                // Echoes both second counts so the output matches what was sent.
                ListenableWorker.Result.success(
                    Data.Builder()
                        .putString("uclid", videoData.uclid)
                        .putInt("video_view_sec", videoData.videoViewSec)
                        .putInt("video_duration_sec", videoData.videoDurationSec)
                        .putString("result", "success")
                        .putInt("attempt_count", videoData.attemptCount)
                        .build()
                )
            } else {
                // A null result is handled the same way as a thrown send, so handleVideoProgress
                // chooses the outcome.
                handleVideoProgress(videoData)
            }

        } catch (e: CancellationException) {
            // A stopped or cancelled worker queues no retry: WorkManager reruns work it stopped.
            throw e
        } catch (e: Exception) {
            // Logged with no debug check; handleVideoProgress still decides the result.
            OsmosLog.logSdk("Video progress tracking failed: ${e.message}")
            handleVideoProgress(videoData)
        }

    } catch (e: Exception) {
        // Also reached when handleVideoProgress throws from the inner catch. A failure result
        // ends the work without retry.
        OsmosLog.logSdk("Worker execution failed: ${e.message}")
        // The error output carries the exception message, or the text null when the exception has
        // none.
        ListenableWorker.Result.failure(
            Data.Builder().putString("error", "Worker execution failed: ${e.message}").build()
        )
    }
}
