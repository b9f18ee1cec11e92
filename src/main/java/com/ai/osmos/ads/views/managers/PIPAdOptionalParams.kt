package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.ads.views.Coordinates
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Optional parameters for PIP Ad presentation.
 *
 * @property width Optional desired width in pixels for the underlying [PIPAdView].
 * @property height Optional desired height in pixels for the underlying [PIPAdView].
 * @property coordinates Optional initial coordinates for the PIP ad.
 * @property attributeSet Optional attributes for the underlying [PIPAdView].
 * @property errorCallback Optional [ErrorCallback] listener for ad loading or display errors.
 */
data class PIPAdOptionalParams(
    val width: Int? = null,
    val height: Int? = null,
    val coordinates: Coordinates? = null,
    val attributeSet: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
