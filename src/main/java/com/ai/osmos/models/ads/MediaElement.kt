/*
 * Plain value holder for one media item's value, size and type.
 */
package com.ai.osmos.models.ads

data class MediaElement(
    val value: String,
    val height: Int,
    val width: Int,
    val type: String
)
