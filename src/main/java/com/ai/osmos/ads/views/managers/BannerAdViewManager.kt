/*
 * Creates a banner ad view from ad data and returns it, or returns null if construction throws.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.core.Config

class BannerAdViewManager(
    private val config: Config
) {
    fun showAd(
        context: Context,
        ad: Map<String, Any>,
        optionalParams: BannerAdOptionalParams
    ): View? {
        // Only errors thrown while the view is being constructed are caught here.
        return try {
            BannerAdView(
                context = context,
                adData = ad,
                width = optionalParams.width,
                height = optionalParams.height,
                attrs = optionalParams.attrs,
                errorCallback = optionalParams.errorCallback ?: config.errorCallback,
                config = config
            ).view
        } catch (e: Exception) {
            // Failures go only to the callback in optionalParams, not to the config fallback, so
            // without one the caller sees just null.
            optionalParams.errorCallback?.onError("BANNER_CREATION_FAILED", e.message ?: "Unknown error", e)
            null
        }
    }
}
