package com.ai.osmos.ads.views.managers

import android.content.Context
import android.view.View
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.core.Config

/**
 * Class to manage the display of a multi-ad carousel.
 *
 * @param config Configuration object for the multi-ad carousel.
 */
class MultiAdCarouselViewManager(
    private val config: Config
) {
    /**
     * Displays a multi-ad carousel with specified optional parameters.
     *
     * @param context The Android context.
     * @param ad The ad data map.
     * @param optionalParams Object containing optional parameters like width, height, attrs, and callbacks.
     * @return The root view of the ad component or null if creating it failed.
     */
    fun showAd(context: Context, ad: Map<String, Any?>, optionalParams: MultiAdCarouselOptionalParams) : View? {
        // Only Exception is caught.
        return try {
            // A fresh view is built per call, and only its root view leaves this method.
            MultiAdCarouselView(
                context = context,
                adData = ad as Map<String, Any>,
                width = optionalParams.width,
                height = optionalParams.height,
                attrs = optionalParams.attrs,
                errorCallback = optionalParams.errorCallback ?: config.errorCallback,
                config = config
            ).view
        } catch (e: Exception) {
            // The error code names this component, so a shared ErrorCallback can tell which ad
            // type failed; a null message gets fallback text.
            optionalParams.errorCallback?.onError("MULTI_AD_CAROUSEL_CREATION_FAILED", e.message ?: "Unknown error", e)
            null
        }
    }
}
