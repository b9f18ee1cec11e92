package com.ai.osmos.ads.fetcher

import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Entry points for fetching display, product-listing and TPA ads. Every call may return null.
 * Default arguments declared here apply to calls made through this interface, because Kotlin
 * overrides cannot redeclare them. fetchTpaPageAds declares no defaults, so callers must always
 * pass filters and errorCallback. The page-specific PLA calls add their keyword, categories or SKU
 * ids to the filters and then use fetchPlaAds with a fixed page type.
 */
interface AdFetcherSDKInterface {
    /**
     * Fetches display ads using specific ad unit IDs
     *
     * @param pageType Type of page being requested
     * @param productCount Number of product ads to fetch
     * @param adUnits List of ad unit IDs to fetch ads for
     * @param targetingParams Optional list of targeting parameters
     * @param errorCallback Optional callback for error handling
     * @return Map containing fetched ads data
     */
    suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaAds(
        cliUbid: String,
        pageName: String?,
        pageType: PlaPageType,
        productCount: Int,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        keyword: String,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        categories: List<String>,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        skuIds: List<String>,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        skuIds: List<String>,
        filters: ProductAdsFilter? = null,
        errorCallback: ErrorCallback? = null
    ): Map<String, Any>?

    suspend fun fetchTpaPageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        skuIds: List<Any>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>?
}
