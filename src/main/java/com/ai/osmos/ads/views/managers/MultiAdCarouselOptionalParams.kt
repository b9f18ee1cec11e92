package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Optional parameters for Multi Ad Carousel presentation.
 *
 * @property width Optional desired width in pixels.
 * @property height Optional desired height in pixels.
 * @property attrs Optional attributes.
 * @property errorCallback Callback to handle any errors during ad presentation.
 */
data class MultiAdCarouselOptionalParams(
    val width: Int? = null,
    val height: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
