/*
 * An integer x and y pair; InterstitialAdView defaults its coordinates to (0, 0).
 */
package com.ai.osmos.ads.views

data class Coordinates(
    val x: Int,
    val y: Int
)
