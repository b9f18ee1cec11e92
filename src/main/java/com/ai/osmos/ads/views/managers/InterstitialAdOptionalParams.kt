package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import android.view.Gravity
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Optional parameters for Interstitial Ad presentation.
 *
 * @property width Optional desired width in pixels for the underlying [InterstitialAdView].
 * @property height Optional desired height in pixels for the underlying [InterstitialAdView].
 * @property alignment Initial alignment as a [Gravity] value. Defaults to [Gravity.CENTER].
 * @property coordinates Optional fixed coordinates for initial placement.
 * @property attrs Optional attributes.
 * @property errorCallback Callback to handle any errors during ad presentation.
 */
data class InterstitialAdOptionalParams(
    val width: Int? = null,
    val height: Int? = null,
    val alignment: Int? = Gravity.CENTER,
    val coordinates: Coordinates? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
