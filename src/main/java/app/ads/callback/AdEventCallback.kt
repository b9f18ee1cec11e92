/*
 * Every call names the ad by uclid and the request by cliUbid; the video calls add second counts.
 */
package app.ads.callback

import com.ai.osmos.utils.error.ErrorCallback

/**
 * What the ad views report to their tracker: impressions, clicks, video actions and video progress.
 */
interface AdEventCallback {
    fun reportImpression(uclid: String, cliUbid: String)

    fun reportClick(uclid: String, cliUbid: String)

    fun reportVideoAction(seconds: Int, uclid: String, cliUbid: String, actionType: String)

    /**
     * The argument order differs from reportVideoAction: uclid comes first and cliUbid last.
     */
    fun reportVideoProgress(uclid: String, viewSec: Int, durationSec: Int, cliUbid: String)

    fun registerErrorCallback(errorCallback: ErrorCallback?)
}
