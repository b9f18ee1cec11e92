package com.ai.osmos.ads.views.managers

import android.app.Activity
import android.view.View
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.core.Config

/**
 * Class to manage the display of a Picture-in-Picture (PIP) ad.
 * It simplifies showing a [PIPAdView] by taking ad data and configuration.
 *
 * @param config Configuration object for the PIP ad.
 */
class PIPAdViewManager(
    private val config: Config
) {
    /**
     * Displays a PIP ad with specific optional parameters.
     *
     * This function creates and presents a [PIPAdView] using the provided ad data and
     * simplified optional parameters from [PIPAdOptionalParams].
     *
     * @param activity The hosting [Activity].
     * @param ad A map containing the ad data.
     * @param optionalParams An instance of [PIPAdOptionalParams] containing optional parameters.
     * @return The root [View] of the created [PIPAdView], or `null` if an error occurred.
     */
    fun showAd(activity: Activity, ad: Map<String, Any?>, optionalParams: PIPAdOptionalParams) : View? {
        // Only Exception is caught; Errors propagate.
        return try {
            // A new view is built on each call and is not kept by the manager. Without
            // coordinates the view's default (0, 0) applies, which docks it bottom-end.
            PIPAdView(
                activity = activity,
                adData = ad as Map<String, Any>,
                width = optionalParams.width,
                height = optionalParams.height,
                coordinates = optionalParams.coordinates ?: Coordinates(0, 0),
                attrs = optionalParams.attributeSet,
                errorCallback = optionalParams.errorCallback ?: config.errorCallback,
                config = config
            ).view
        } catch (e: Exception) {
            // Without an errorCallback the failure is silent, so callers must check for null; a
            // missing exception message becomes "Unknown error".
            optionalParams.errorCallback?.onError("PIP_CREATION_FAILED", e.message ?: "Unknown error", e)
            null
        }
    }
}
