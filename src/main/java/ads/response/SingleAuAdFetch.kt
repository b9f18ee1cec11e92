/*
 * Fetches display ads for a single ad unit by wrapping its id in a one-element list for
 * fetchDisplayAdsWithAu. Any non-null response goes to the renderer's getAdDataMap along with the
 * user id and the flattenAll flag.
 */
package ads.response

import com.ai.osmos.ads.renderer.AdRenderer
import com.ai.osmos.models.ads.TargetingParams
import com.ai.osmos.utils.error.ErrorCallback

internal class SingleAuAdFetch(
    private val renderer: AdRenderer,
    private val adUnitId: String,
    private val cliUbid: String,
    private val pageType: String,
    private val adCount: Int,
    private val targetingParams: List<TargetingParams>?,
    private val errorCallback: ErrorCallback?,
    private val flattenAll: Boolean
) {
    suspend fun fetch(): Map<String, Any>? {
        val adUnitIds = arrayListOf(adUnitId)
        // A null response from the SDK returns null without calling the renderer.
        return renderer.adFetcherSDK.fetchDisplayAdsWithAu(
            cliUbid, pageType, adCount, adUnitIds, targetingParams, errorCallback
        )?.let { response ->
            renderer.getAdDataMap(response.toMutableMap(), cliUbid, flattenAll)
        }
    }
}
