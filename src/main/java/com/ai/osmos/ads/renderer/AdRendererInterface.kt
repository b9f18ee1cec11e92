package com.ai.osmos.ads.renderer

import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.utils.error.ErrorCallback

/**
 * targetingParams defaults to null in every method, and overrides inherit that default. cliUbid
 * and errorCallback have no default, so callers must pass errorCallback even when it is null.
 */
interface AdRendererInterface {
    /**
     *
     * @param pageType String representing the type of the page.
     * @param adUnits String representing the ad units.
     *
     * Fetches ad for the given ad unit.
     */
    suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback?
    ): Map<String,Any>?


    suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback?
    ): Map<String,Any>?

    /**
     * @param pageType String representing the type of the page.
     * @param adUnits String representing the ad units.
     * @param productCount Int representing the number of products to fetch.
     *
     * Fetches multi-ad carousel with specified product count.
     */
    suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        productCount: Int,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?

}
