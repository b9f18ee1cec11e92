package app.ads.callback

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.ai.osmos.core.Config
import com.ai.osmos.tracking.data.AdClickData
import com.ai.osmos.tracking.data.ImpressionData
import com.ai.osmos.tracking.data.VideoActionData
import com.ai.osmos.tracking.data.VideoProgressData
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import com.ai.osmos.tracking.tracker.workers.ImpressionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoActionTrackingWorker
import com.ai.osmos.tracking.tracker.workers.VideoProgressTrackingWorker
import com.ai.osmos.utils.error.ErrorCallback
import app.error.ErrorType
import java.util.concurrent.TimeUnit

/**
 * Sends each event through WorkManager when it is present, or else through the delegate. With a
 * null delegate, fallback events are dropped.
 */
class WorkManagerTracker(
    val context: Context,
    val delegate: app.ads.callback.CoroutineEventTracker?,
    val config: Config
) : AbstractTracker(config) {

    // Check if WorkManager is available at runtime
    private val workManagerAvailable by lazy {
        // Evaluated once, on the first event, and cached for this tracker's lifetime.
        WorkManagerAvailabilityCheck(this).invoke()
    }

    /**
     * Impression events are queued here. Ad clicks go through reportClick.
     */
    override fun reportImpression(uclid: String, cliUbid: String) {
        if (workManagerAvailable) {
            enqueueImpression(uclid, cliUbid)
        } else {
            // Fall back to coroutine-based tracking if WorkManager isn't available
            delegate?.reportImpression(uclid, cliUbid)
        }
    }

    override fun reportClick(uclid: String, cliUbid: String) {
        if (workManagerAvailable) {
            enqueueAdClick(uclid, cliUbid)
        } else {
            delegate?.reportClick(uclid, cliUbid)
        }
    }

    /**
     * seconds is the playback position in whole seconds.
     */
    override fun reportVideoAction(seconds: Int, uclid: String, cliUbid: String, actionType: String) {
        if (workManagerAvailable) {
            enqueueVideoAction(seconds, uclid, cliUbid, actionType)
        } else {
            delegate?.reportVideoAction(seconds, uclid, cliUbid, actionType)
        }
    }

    /**
     * Passes the viewed and total seconds as video progress data.
     */
    override fun reportVideoProgress(uclid: String, viewSec: Int, durationSec: Int, cliUbid: String) {
        if (workManagerAvailable) {
            enqueueVideoProgress(uclid, viewSec, durationSec, cliUbid)
        } else {
            delegate?.reportVideoProgress(uclid, viewSec, durationSec, cliUbid)
        }
    }

    /**
     * Set error callback for WorkManager events
     * Both this class and the delegate will report errors if available
     */
    override fun registerErrorCallback(errorCallback: ErrorCallback?) {
        // The tracker's own reportError uses the stored callback. The delegate gets the same one,
        // so both paths report to one place.
        super.registerErrorCallback(errorCallback)
        // Also pass to delegate
        delegate?.errorCallback = errorCallback
    }

    /**
     * On failure, the error is reported first, and then the same event is handed to the delegate.
     */
    fun enqueueImpression(uclid: String, cliUbid: String) {
        try {
            val impressionData = ImpressionData(uclid, cliUbid, 1)
            // Create data object in the format expected by worker
            val workerData = impressionData.toWorkData()

            // Build the input data and include config info
            val data = Data.Builder().apply {
                // Copy all data from the worker data
                workerData.keyValueMap.forEach { (key, value) ->
                    put(key, value)
                }
                // Add config
                putString("clientId", config.clientId)
                // The config keys are put after the copied worker data, so on a key clash the
                // config value wins.
                putBoolean("debug", config.debug)
                // Every request carries the config values, so the worker needs no Config instance.
                putString("eventTrackingHost", config.eventTrackingHost)
            }.build()

            // Create the WorkManager request
            val workRequest = OneTimeWorkRequest.Builder(ImpressionTrackingWorker::class.java)
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,  // minimum backoff
                    TimeUnit.SECONDS
                )
                .addTag("impression_tracking")
                .build()

            // Enqueue the work request
            WorkManager.getInstance(context).enqueue(workRequest)
        } catch (e: Exception) {
            reportError(e, "Failed to queue impression for WorkManager: ${e.message}", ErrorType.WORK_MANAGER_ERROR)
            // Fall back to direct tracking if WorkManager fails
            delegate?.reportImpression(uclid, cliUbid)
        }
    }

    /**
     * Ad clicks use the same request shape as impressions, with their own worker and tag.
     */
    fun enqueueAdClick(uclid: String, cliUbid: String) {
        try {
            val adClickData = AdClickData(uclid, cliUbid)
            val workerData = adClickData.toWorkData()

            // Create the data input using the Data framework and include config info
            val data = Data.Builder().apply {
                // Copy all data from the worker data
                workerData.keyValueMap.forEach { (key, value) ->
                    put(key, value)
                }
                // Add config
                putString("clientId", config.clientId)
                // Config values overwrite any same-named keys from adClickData.
                putBoolean("debug", config.debug)
                putString("eventTrackingHost", config.eventTrackingHost)
            }.build()

            // Create the WorkManager request
            val workRequest = OneTimeWorkRequest.Builder(AdClickTrackingWorker::class.java)
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,  // minimum backoff
                    TimeUnit.SECONDS
                )
                .addTag("ad_click_tracking")
                .build()

            // Enqueue the work request
            WorkManager.getInstance(context).enqueue(workRequest)
        } catch (e: Exception) {
            reportError(e, "Failed to queue ad click for WorkManager: ${e.message}", ErrorType.WORK_MANAGER_ERROR)
            // Fall back to direct tracking if WorkManager fails
            delegate?.reportClick(uclid, cliUbid)
        }
    }

    /**
     * seconds comes first here, while VideoActionData takes it last, after actionType.
     */
    fun enqueueVideoAction(seconds: Int, uclid: String, cliUbid: String, actionType: String) {
        try {
            val videoActionData = VideoActionData(uclid, cliUbid, actionType, seconds)
            val workerData = videoActionData.toWorkData()

            // Create the data input using the Data framework and include config info
            val data = Data.Builder().apply {
                // Copy all data from the worker data
                workerData.keyValueMap.forEach { (key, value) ->
                    put(key, value)
                }
                // Add config
                putString("clientId", config.clientId)
                // Config values overwrite any same-named keys from the video action data.
                putBoolean("debug", config.debug)
                putString("eventTrackingHost", config.eventTrackingHost)
            }.build()

            // Create the WorkManager request
            val workRequest = OneTimeWorkRequest.Builder(VideoActionTrackingWorker::class.java)
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,  // minimum backoff
                    TimeUnit.SECONDS
                )
                .addTag("video_action_tracking")
                .build()

            // Enqueue the work request
            WorkManager.getInstance(context).enqueue(workRequest)
        } catch (e: Exception) {
            reportError(e, "Failed to queue video action for WorkManager: ${e.message}", ErrorType.WORK_MANAGER_ERROR)
            // Fall back to direct tracking if WorkManager fails
            delegate?.reportVideoAction(seconds, uclid, cliUbid, actionType)
        }
    }

    /**
     * The parameter order differs from VideoProgressData, which takes cliUbid second and
     * durationSec last.
     */
    fun enqueueVideoProgress(uclid: String, viewSec: Int, durationSec: Int, cliUbid: String) {
        try {
            val videoProgressData = VideoProgressData(uclid, cliUbid, viewSec, durationSec)
            val workerData = videoProgressData.toWorkData()

            // Create the data input using the Data framework and include config info
            val data = Data.Builder().apply {
                // Copy all data from the worker data
                workerData.keyValueMap.forEach { (key, value) ->
                    put(key, value)
                }
                // Add config
                putString("clientId", config.clientId)
                // Config values overwrite any same-named keys from the video progress data.
                putBoolean("debug", config.debug)
                putString("eventTrackingHost", config.eventTrackingHost)
            }.build()

            // Create the WorkManager request
            val workRequest = OneTimeWorkRequest.Builder(VideoProgressTrackingWorker::class.java)
                .setInputData(data)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,  // minimum backoff
                    TimeUnit.SECONDS
                )
                .addTag("video_progress_tracking")
                .build()

            // Enqueue the work request
            WorkManager.getInstance(context).enqueue(workRequest)
        } catch (e: Exception) {
            reportError(e, "Failed to queue video progress for WorkManager: ${e.message}", ErrorType.WORK_MANAGER_ERROR)
            // Fall back to direct tracking if WorkManager fails
            delegate?.reportVideoProgress(uclid, viewSec, durationSec, cliUbid)
        }
    }
}
