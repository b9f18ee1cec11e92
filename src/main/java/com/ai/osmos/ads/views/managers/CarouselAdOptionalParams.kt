/*
 * Optional inputs for a carousel ad; a null errorCallback makes the manager use the config's
 * instead.
 */
package com.ai.osmos.ads.views.managers

import android.util.AttributeSet
import com.ai.osmos.utils.error.ErrorCallback

data class CarouselAdOptionalParams(
    val width: Int? = null,
    val height: Int? = null,
    val attrs: AttributeSet? = null,
    val errorCallback: ErrorCallback? = null
)
