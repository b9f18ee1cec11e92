/*
 * Supplies a fresh AdFetcherSDK, built from the SDK's current config, on each invocation.
 */
package sdk.factories

import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.core.OsmosSDK

internal class AdFetcherFactory(private val sdk: OsmosSDK) : () -> AdFetcherSDK {
    override operator fun invoke(): AdFetcherSDK = AdFetcherSDK(sdk.config)
}
