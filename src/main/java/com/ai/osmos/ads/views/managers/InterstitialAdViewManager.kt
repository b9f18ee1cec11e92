package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.core.Config

/**
 * Class to manage the display of a single interstitial ad.
 *
 * @param config Configuration object for the interstitial ad.
 */
class InterstitialAdViewManager(
    private val config: Config
) {
    /**
     * Displays an interstitial ad with specified optional parameters.
     *
     * @param context The Android context.
     * @param ad The ad data map.
     * @param optionalParams Object containing optional parameters like width, height, alignment, and callbacks.
     * @return The root view of the ad component or null if creating it failed.
     */
    fun showAd(context: Context, ad: Map<String, Any?>, optionalParams: InterstitialAdOptionalParams) : View? {
        // Only Exception is caught; Errors still reach the caller.
        return try {
            // Each call builds a new view, and the manager keeps no reference to it.
            InterstitialAdView(
                context = context,
                adData = ad as Map<String, Any>,
                width = optionalParams.width,
                height = optionalParams.height,
                alignment = optionalParams.alignment,
                coordinates = optionalParams.coordinates ?: Coordinates(0, 0),
                attrs = optionalParams.attrs,
                errorCallback = optionalParams.errorCallback ?: config.errorCallback,
                config = config
            ).view
        } catch (e: Exception) {
            // Without an errorCallback, the null return is the only sign of failure; a null
            // exception message is replaced by fallback text.
            optionalParams.errorCallback?.onError("INTERSTITIAL_CREATION_FAILED", e.message ?: "Unknown error", e)
            null
        }

    }
}
