/*
 * Requests product listing ads with a GET. The optional product filter becomes a map, and the
 * client id, user id, page type name, product count and optional page name become query
 * parameters. The URL is built on the product-ads host, not the display-ads host.
 */
package ads.fetch

import app.ads.AdEndpoint
import app.ads.HttpMethod
import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.models.enums.PlaPageType
import com.ai.osmos.network.QueryParameterBuilder
import com.ai.osmos.network.WebConstants

internal class PlaAdsFetch(
    private val productFilter: ProductAdsFilter?,
    private val sdk: AdFetcherSDK,
    private val cliUbid: String,
    private val pageType: PlaPageType,
    private val productCount: Int,
    private val pageName: String?
) {
    suspend fun fetch(): Any? {
        // A null filter sends an empty filter map.
        val filtersMap = productFilter?.toMap() ?: emptyMap()
        // The enum is passed by its pageTypeName property, not by its constant name.
        val params = QueryParameterBuilder.buildPlaAdParams(
            clientId = sdk.config.clientId,
            cliUbid = cliUbid,
            pageType = pageType.pageTypeName,
            productCount = productCount,
            pageName = pageName,
            filters = filtersMap
        )
        val baseUrl = sdk.config.productAdsHost + AdEndpoint.PLA_ADS.path()
        val fullUrl = WebConstants.buildUrl(baseUrl, params)

        return sdk.webService.callApiWithException(
            endpoint = fullUrl,
            httpMethod = HttpMethod.GET,
            null,
            null
        )
    }
}
