/*
 * Requests display ads on the DISPLAY_ADS_PT path without naming ad units. It follows the same
 * steps as the ad-unit fetch: fold the optional targeting into one map, build the query
 * parameters, join them onto the display-ads host, and send a GET through the SDK web service.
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
 * Same request shape as DisplayAdsFetch but on the DISPLAY_ADS_PT path, without ad units.
 */
internal class DisplayAdsPtFetch(
    private val targetingParams: List<TargetingParams>?,
    private val sdk: AdFetcherSDK,
    private val cliUbid: String,
    private val pageType: String,
    private val productCount: Int,
) {
    suspend fun fetch(): Any? {
        // Targeting entries are added to one builder in list order, and a null list or a null
        // build result becomes an empty map.
        val targetingMap = if (targetingParams != null) {
            val builder = TargetingParamsBuilder()
            targetingParams.forEach { builder.add(it) }
            builder.build() ?: emptyMap()
        } else {
            emptyMap()
        }

        // isDisplayAuAds is false and adUnit is left out, so the parameter builder's default for
        // that argument applies.
        val params = QueryParameterBuilder.buildDisplayAdParams(
            clientId = sdk.config.clientId,
            isDisplayAuAds = false,
            cliUbid = cliUbid,
            pageType = pageType,
            productCount = productCount,
            targetingParams = targetingMap
        )
        val baseUrl = sdk.config.displayAdsHost + AdEndpoint.DISPLAY_ADS_PT.path()
        val fullUrl = WebConstants.buildUrl(baseUrl, params)

        return sdk.webService.callApiWithException(
            endpoint = fullUrl,
            httpMethod = HttpMethod.GET,
            null,
            null
        )
    }
}
