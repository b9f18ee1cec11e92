/*
 * Creates a carousel ad view from ad data and returns it, or returns null when building the view
 * throws.
 */
package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.core.Config

class CarouselAdViewManager(
    private val config: Config
) {
    fun showAd(
        context: Context,
        ad: Map<String, Any>,
        optionalParams: CarouselAdOptionalParams
    ): View? {
        // Only exceptions raised during the constructor call reach this catch.
        return try {
            CarouselAdView(
                context = context,
                adData = ad,
                width = optionalParams.width,
                height = optionalParams.height,
                attrs = optionalParams.attrs,
                errorCallback = optionalParams.errorCallback ?: config.errorCallback,
                config = config
            ).view
        } catch (e: Exception) {
            // The error is reported only through the callback in optionalParams, never through the
            // config fallback, so with none the caller just gets null.
            optionalParams.errorCallback?.onError("CAROUSEL_CREATION_FAILED", e.message ?: "Unknown error", e)
            null
        }
    }
}
