/*
 * Builds a display-ad GET request for specific ad units and sends it through the SDK's web
 * service. fetch folds the optional targeting list into one map, turns it and the request fields
 * into query parameters, and joins them onto the display-ads host and endpoint path.
 */
package ads.fetch

import app.ads.AdEndpoint
import app.ads.HttpMethod
import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.ads.TargetingParamsBuilder
import com.ai.osmos.network.QueryParameterBuilder
import com.ai.osmos.network.WebConstants

/**
 * Builds the display-ad GET request for the given ad units, which go in the query string as
 * au[0], au[1], ...
 */
internal class DisplayAdsFetch(
    private val targetingParams: List<TargetingParams>?,
    private val sdk: AdFetcherSDK,
    private val cliUbid: String,
    private val pageType: String,
    private val productCount: Int,
    private val adUnits: List<String>?,
) {
    suspend fun fetch(): Any? {
        val targetingMap = if (targetingParams != null) {
            val builder = TargetingParamsBuilder()
            targetingParams.forEach { builder.add(it) }
            // If the builder yields null, or the list itself is null, an empty map is sent, so the
            // parameter builder always receives a non-null targeting map.
            builder.build() ?: emptyMap()
        } else {
            emptyMap()
        }

        // isDisplayAuAds = true selects the ad-unit variant, while DisplayAdsPtFetch passes false
        // and no ad units.
        val params = QueryParameterBuilder.buildDisplayAdParams(
            clientId = sdk.config.clientId,
            isDisplayAuAds = true,
            cliUbid = cliUbid,
            pageType = pageType,
            productCount = productCount,
            adUnit = adUnits,
            targetingParams = targetingMap
        )
        val baseUrl = sdk.config.displayAdsHost + AdEndpoint.DISPLAY_ADS.path()
        val fullUrl = WebConstants.buildUrl(baseUrl, params)
        // The two positional nulls fill the middle parameters, and the response is returned
        // untouched as Any? for the caller to parse.
        return sdk.webService.callApiWithException(
            endpoint = fullUrl,
            httpMethod = HttpMethod.GET,
            null,
            null
        )
    }
}
