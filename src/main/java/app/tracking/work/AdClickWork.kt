/*
 * Runs one queued ad click send for a WorkManager worker: config and AdClickData come from
 * inputData, RegisterEvent.sendAdClick posts the click, and the outcome becomes a Result. A
 * non-null send result is a success whose output holds uclid, "success" and the attempt count. A
 * null result or a thrown send goes to handleAdClick, which returns the Result. Bad input and
 * other exceptions become a failure with an error message.
 */
package app.tracking.work

import android.util.Log
import androidx.work.Data
import androidx.work.ListenableWorker
import app.ads.callback.toConfig
import app.log.OsmosLog
import com.ai.osmos.tracking.data.AdClickData
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.tracker.workers.AdClickTrackingWorker
import kotlinx.coroutines.CancellationException
import tracking.send.sendAdClick

suspend fun AdClickTrackingWorker.runAdClickWork(): ListenableWorker.Result {
    // Read before the outer try because its catch checks config.debug, so an exception thrown here
    // escapes this function instead of becoming a failure result.
    val config = toConfig(inputData)
    return try {
        // Unparseable input fails at once, before any send is tried.
        val adClickData = AdClickData.fromWorkData(inputData)
            ?: return ListenableWorker.Result.failure(
                Data.Builder().putString("error", "Invalid ad click data").build()
            )

        // This log is gated on config.debug, unlike the processing logs of the video workers,
        // which run before config exists.
        if (config.debug) OsmosLog.logSdk("Processing ad click: ${adClickData.uclid}, attempt: ${adClickData.attemptCount}")

        // A fresh RegisterEvent is built for each run from this work's own config.
        val registerEvent = RegisterEvent(config)

        try {
            val result = registerEvent.sendAdClick(
                adClickData.cliUbid,
                adClickData.uclid
            )

            if (result != null) {
                // This success log has no debug check, so it is written on every success.
                OsmosLog.logSdk("Ad click tracked successfully: ${adClickData.uclid}")
                ListenableWorker.Result.success(
                    Data.Builder()
                        .putString("uclid", adClickData.uclid)
                        .putString("result", "success")
                        .putInt("attempt_count", adClickData.attemptCount)
                        .build()
                )
            } else {
                // A null result and a thrown send both end here, so handleAdClick decides the
                // result for either case.
                handleAdClick(adClickData)
            }

        } catch (e: CancellationException) {
            // A stopped or cancelled worker queues no retry: WorkManager reruns work it stopped.
            throw e
        } catch (e: Exception) {
            // Only the warning depends on debug; handleAdClick runs either way.
            if (config.debug) Log.w("AdClickTrackingWorker", "Ad click tracking failed: ${e.message}")
            handleAdClick(adClickData)
        }

    } catch (e: Exception) {
        // Also reached when handleAdClick throws inside the inner catch. WorkManager does not
        // retry a failure result.
        if (config.debug) Log.e("AdClickTrackingWorker", "Worker execution failed: ${e.message}", e)
        ListenableWorker.Result.failure(
            Data.Builder().putString("error", "Worker execution failed: ${e.message}").build()
        )
    }
}
