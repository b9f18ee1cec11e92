package ads.fetch

import app.ads.AdEndpoint
import app.ads.HttpMethod
import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.network.QueryParameterBuilder

/**
 * Unlike the other fetchers this one POSTs: parameters go in the body built by buildTpaAdData, and
 * the URL carries no query string.
 */
internal class TpaAdsFetch(
    private val sdk: AdFetcherSDK,
    private val pageUrl: String,
    private val adCount: Int,
    private val keywords: List<String>?,
    private val placementId: String,
    private val productFilter: ProductAdsFilter?,
) {
    suspend fun fetch(): Any? {
        val clientId = sdk.config.clientId
        // A null filter becomes an empty map.
        val filtersMap = productFilter?.toMap() ?: emptyMap()
        val bodyForm = QueryParameterBuilder.buildTpaAdData(
            clientId = clientId,
            page = pageUrl,
            adCount = adCount,
            keywords = keywords,
            placementId = placementId,
            filters = filtersMap
        )

        val baseUrl = sdk.config.productAdsHost + AdEndpoint.TPA_ADS.path()

        return sdk.webService.callApiWithException(
            endpoint = baseUrl,
            httpMethod = HttpMethod.POST,
            null,
            extractData = bodyForm
        )
    }
}
