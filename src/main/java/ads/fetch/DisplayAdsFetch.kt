package ads.fetch

import app.ads.AdEndpoint
import app.ads.HttpMethod
import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.models.ads.TargetingParamsBuilder
import com.ai.osmos.network.QueryParameterBuilder
import com.ai.osmos.network.WebConstants

/**
 * Builds the display-ad GET request for one ad unit, with category targeting on and keywords in
 * the query string.
 */
internal class DisplayAdsFetch(
    private val targetingParams: List<TargetingParams>?,
    private val sdk: AdFetcherSDK,
    private val pageUrl: String,
    private val adUnitId: String,
    private val adCount: Int,
    private val keywords: List<String>?,
) {
    suspend fun fetch(): Any? {
        // Missing targeting, or a builder that yields null, both become an empty map, so the query
        // builder always gets a non-null map.
        val targetingMap = if (targetingParams != null) {
            val builder = TargetingParamsBuilder()
            targetingParams.forEach { builder.add(it) }
            builder.build() ?: emptyMap()
        } else {
            emptyMap()
        }

        val params = QueryParameterBuilder.buildDisplayAdParams(
            clientId = sdk.config.clientId,
            includeCategoryTargeting = true,
            pageUrl = pageUrl,
            adUnitId = adUnitId,
            adCount = adCount,
            keywords = keywords,
            targetingParams = targetingMap
        )
        val baseUrl = sdk.config.displayAdsHost + AdEndpoint.DISPLAY_ADS.path()
        val fullUrl = WebConstants.buildUrl(baseUrl, params)
        // Every parameter travels in the URL, so no body is passed.
        return sdk.webService.callApiWithException(
            endpoint = fullUrl,
            httpMethod = HttpMethod.GET,
            null,
            null
        )
    }
}
