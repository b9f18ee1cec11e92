/*
 * Fetches display ads for a single ad unit and turns raw ad response maps into parsed ad data. The
 * three public fetch methods all go through one private helper, differing only in the product
 * count and whether the response is flattened as multi-ad. That helper builds a SingleAuAdFetch
 * around this renderer and runs it through SafeExecutor. The caller's error callback is used, or
 * the config's callback when the caller gives none. getAdDataMap is the separate parsing step,
 * which also turns any parser failure into a single SDK error type.
 */
package com.ai.osmos.ads.renderer

import ads.response.AdResponseParser
import ads.response.SingleAuAdFetch
import error.ErrorCode
import app.error.SafeExecutor
import app.error.SdkException
import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.utils.error.ErrorCallback

internal class AdRenderer(
    private val config: Config
) : AdRendererInterface {
    internal val adFetcherSDK = AdFetcherSDK(config = config)

    /**
     * Every fetch takes this path. isMultiAd reaches the fetch as flattenAll, so banner and
     * single-carousel requests (false) differ from multi-ad carousels (true) only here and in
     * productCount.
     */
    private suspend fun fetchDisplayAdsWithAuCommon(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        productCount: Int = 1,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?,
        isMultiAd: Boolean = false
    ): Map<String, Any>? {
        return SafeExecutor.runSafely(
            errorCallback ?: config.errorCallback
        ) {
            SingleAuAdFetch(
                renderer = this,
                adUnitId = adUnits,
                cliUbid = cliUbid,
                pageType = pageType,
                adCount = productCount,
                targetingParams = targetingParams,
                errorCallback = errorCallback,
                flattenAll = isMultiAd
            ).fetch()
        }
    }

    fun getAdDataMap(
        adData: Map<String, Any>,
        cliUbid: String,
        isMultiAd: Boolean
    ): Map<String, Any> {

        // An empty response returns an empty map at once, so the parser is never built for it.
        if (adData.isEmpty()) return emptyMap()

        // Any Exception from the parser is rethrown as SdkException with ERROR_PARSING_AD_DATA,
        // keeping the original as its cause, so callers see one error type for parse failures.
        return try {
            AdResponseParser(
                response = adData,
                cliUbid = cliUbid,
                flattenAll = isMultiAd
            ).invoke()
        }catch (e: Exception) {
            throw SdkException(ErrorCode.ERROR_PARSING_AD_DATA, "Error parsing ad data", e)
        }
    }

    override suspend fun fetchBannerAdsWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {

        // Banner fetches always ask for one product with no flattening, the same request shape as
        // fetchCarouselAdWithAu.
        val productCount = 1
        return fetchDisplayAdsWithAuCommon(
            cliUbid = cliUbid,
            pageType = pageType,
            adUnits = adUnits,
            productCount = productCount,
            targetingParams = targetingParams,
            errorCallback = errorCallback,
            isMultiAd = false
        )
    }

    override suspend fun fetchCarouselAdWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {
        val productCount = 1
        return fetchDisplayAdsWithAuCommon(
            cliUbid = cliUbid,
            pageType = pageType,
            adUnits = adUnits,
            productCount = productCount,
            targetingParams = targetingParams,
            errorCallback = errorCallback,
            isMultiAd = false
        )
    }

    override suspend fun fetchMultiAdCarouselWithAu(
        cliUbid: String,
        pageType: String,
        adUnits: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any>? {

        // Unlike the other two fetches, this passes the caller's productCount through unchanged
        // and sets isMultiAd to true, so the response is parsed with flattenAll.
        return fetchDisplayAdsWithAuCommon(
            cliUbid = cliUbid,
            pageType = pageType,
            adUnits = adUnits,
            productCount = productCount,
            targetingParams = targetingParams,
            errorCallback = errorCallback,
            isMultiAd = true
        )
    }
}
