/*
 * Requests TPA ads by POST rather than GET. The SKU ids, filters and other fields go into a
 * request body built by QueryParameterBuilder, and the bare product-ads endpoint is called with no
 * query string.
 */
package ads.fetch

import app.ads.AdEndpoint
import app.ads.HttpMethod
import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.models.ads.ProductAdsFilter
import com.ai.osmos.network.QueryParameterBuilder

internal class TpaAdsFetch(
    private val sdk: AdFetcherSDK,
    private val cliUbid: String,
    private val productCount: Int,
    private val skuIds: List<Any>,
    private val pageName: String?,
    private val productFilter: ProductAdsFilter?,
) {
    suspend fun fetch(): Any? {
        val clientId = sdk.config.clientId
        val filtersMap = productFilter?.toMap() ?: emptyMap()
        // skuIds is a List<Any>, so ids of mixed types reach the body builder as given.
        val bodyForm = QueryParameterBuilder.buildTpaAdData(
            clientId = clientId,
            cliUbid = cliUbid,
            productCount = productCount,
            skuIds = skuIds,
            pageName = pageName,
            filters = filtersMap
        )

        val baseUrl = sdk.config.productAdsHost + AdEndpoint.TPA_ADS.path()

        return sdk.webService.callApiWithException(
            endpoint = baseUrl,
            httpMethod = HttpMethod.POST,
            null,
            requestBody = bodyForm
        )
    }
}
