/*
 * Holds one ad element's value, size and type, with optional extras and timing fields that default
 * to 3 and 2.
 */
package com.ai.osmos.models.ads

data class AdElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String,
    val destinationUrl: String? = null,
    val landingProductList: List<LandingProductList>? = emptyList(),  // Nullable list
    val videoProgressSec: Int? = 3,
    val closeButtonSec: Int? = 2
)
