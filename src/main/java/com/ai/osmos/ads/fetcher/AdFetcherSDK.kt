/*
 * Fetches four kinds of ads: display ads by ad unit, display ads by page type, product-listing ads
 * by page type, and TPA ads by SKU list. The page-specific product-listing methods only build a
 * filter and pick a PlaPageType, then delegate to fetchPlaAds, so logging and error handling for
 * them happen in one place. Each fetch object is given this instance, which carries config and
 * webService. Callers get an empty map rather than null when no map comes back.
 */
package com.ai.osmos.ads.fetcher

import ads.fetch.DisplayAdsFetch
import ads.fetch.DisplayAdsPtFetch
import ads.fetch.PlaAdsFetch
import ads.fetch.TpaAdsFetch
import app.error.SafeExecutor
import app.log.OsmosLog.logSdk
import com.ai.osmos.core.Config
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.network.WebService
import com.ai.osmos.utils.error.ErrorCallback

/**
 * Each fetch logs its inputs, then runs the matching fetch object through SafeExecutor.runSafely
 * with the caller's errorCallback, or the builder's when the caller gives none. Returning a
 * non-null Map narrows the nullable type declared by the interface.
 */
internal class AdFetcherSDK(internal val config: Config) : AdFetcherSDKInterface {
    /**
     * A new WebService is created for each AdFetcherSDK instance.
     */
    internal val webService = WebService()


    override suspend fun fetchDisplayAdsWithAu(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        adUnits: List<String>,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        // Logs each input through logSdk before the request is made.
        logSdk("cli_ubid = $cliUbid", )
        logSdk("page_type = $pageType")
        logSdk("product_count = $productCount")
        logSdk("ad_units = $adUnits")
        logSdk("targeting_params = ${targetingParams.toString()}")
        // A null result from runSafely, or a result that is not a Map, becomes emptyMap(). The
        // cast is unchecked, so the key and value types are not verified.
        return SafeExecutor.runSafely(errorCallback ?: config.errorCallback) { DisplayAdsFetch(targetingParams= targetingParams,this, cliUbid, pageType, productCount, adUnits).fetch() } as? Map<String, Any> ?: emptyMap()
    }


    override suspend fun fetchDisplayAdsWithPt(
        cliUbid: String,
        pageType: String,
        productCount: Int,
        targetingParams: List<TargetingParams>?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        logSdk("cli_ubid = $cliUbid")
        logSdk("page_type = $pageType")
        logSdk("product_count = $productCount")
        logSdk("targeting_params = ${targetingParams.toString()}")
        return SafeExecutor.runSafely(errorCallback ?: config.errorCallback) { DisplayAdsPtFetch(targetingParams = targetingParams,this, cliUbid, pageType, productCount).fetch() } as? Map<String, Any> ?: emptyMap()

    }

    override suspend fun fetchPlaAds(
        cliUbid: String,
        pageName: String?,
        pageType: PlaPageType,
        productCount: Int,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        logSdk("cli_ubid = $cliUbid")
        logSdk("page_name = $pageName")
        logSdk("page_type = ${pageType.pageTypeName}")
        logSdk("product_count = $productCount")
        logSdk("filters = ${filters.toString()}")
        // Every product-listing page variant ends here, so these log lines and the error-callback
        // fallback apply to all of them.
        return SafeExecutor.runSafely(errorCallback ?: config.errorCallback) { PlaAdsFetch(productFilter= filters,sdk=this, cliUbid = cliUbid,pageType=  pageType, productCount = productCount, pageName = pageName).fetch() } as? Map<String, Any> ?: emptyMap()
    }

    override suspend fun fetchPlaSearchPageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        keyword: String,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        // A null filter is replaced by a fresh one so the keyword can still be attached; for
        // example, "shoes" becomes keywords(["shoes"]).
        val adsFilter = filters ?: ProductAdsFilter()
        val productAdsFilter = adsFilter.keywords(listOf(keyword))
        return this.fetchPlaAds(cliUbid, pageName, PlaPageType.SEARCH, productCount, productAdsFilter, errorCallback)
    }


    override suspend fun fetchPlaHomePageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        // The home page adds nothing to the filter, so filters is passed on as given, including
        // null.
        return this.fetchPlaAds(cliUbid, pageName, PlaPageType.HOME, productCount, filters, errorCallback)
    }

    override suspend fun fetchPlaCategoryPageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        categories: List<String>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        val adsFilter = filters ?: ProductAdsFilter()
        // The categories list is applied exactly as given, including when it is empty.
        val productAdsFilters = adsFilter.categories(categories)
        return this.fetchPlaAds(cliUbid, pageName, PlaPageType.CATEGORY, productCount, productAdsFilters, errorCallback)
    }

    override suspend fun fetchPlaProductPageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        skuIds: List<String>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        val adsFilter = filters ?: ProductAdsFilter()
        // This builds the same skuIds filter as the purchase page; the two differ only in
        // PlaPageType.
        val productAdsFilters = adsFilter.skuIds(skuIds)
        return this.fetchPlaAds(cliUbid, pageName, PlaPageType.PRODUCT, productCount, productAdsFilters, errorCallback)
    }


    override suspend fun fetchPlaPurchasePageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        skuIds: List<String>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        val adsFilter = filters ?: ProductAdsFilter()
        val productAdsFilters = adsFilter.skuIds(skuIds)
        // Uses PURCHASE as the page type, with the same skuIds filter as the product page.
        return this.fetchPlaAds(cliUbid, pageName, PlaPageType.PURCHASE, productCount, productAdsFilters, errorCallback)
    }

    override suspend fun fetchTpaPageAds(
        cliUbid: String,
        pageName: String?,
        productCount: Int,
        skuIds: List<Any>,
        filters: ProductAdsFilter?,
        errorCallback: ErrorCallback?
    ): Map<String, Any> {
        logSdk("cli_ubid = $cliUbid")
        logSdk("page_name = $pageName")
        logSdk("product_count = $productCount")
        logSdk("sku_ids = $skuIds")
        logSdk("filters = ${filters.toString()}")
        // Unlike the product-listing pages, TPA does not go through fetchPlaAds. Its SKU list is
        // typed List<Any>, and filters is passed on as given, including null.
        return SafeExecutor.runSafely(errorCallback ?: config.errorCallback) { TpaAdsFetch(this, cliUbid, productCount, skuIds, pageName, filters).fetch() } as? Map<String, Any> ?: emptyMap()
    }
}
