package app.ads.callback

import com.ai.osmos.utils.error.ErrorCallback

/**
 * What the ad views report to their tracker. The names are historical: onTrackingEvent is an
 * impression, onTrackingError a click, onAdLoadFailed a video action and onSizeChanged video progress.
 */
interface AdEventCallback {
    fun onTrackingEvent(uclid: String, cliUbid: String)

    fun onTrackingError(uclid: String, cliUbid: String)

    fun onAdLoadFailed(seconds: Int, uclid: String, cliUbid: String, actionType: String)

    fun onSizeChanged(uclid: String, viewSec: Int, durationSec: Int, cliUbid: String)

    fun onError(errorCallback: ErrorCallback?)
}
