/*
 * Creates a new AdRenderer from the SDK's config each time this function object is invoked.
 */
package sdk.factories

import com.ai.osmos.ads.renderer.AdRenderer
import com.ai.osmos.core.OsmosSDK

internal class AdRendererFactory(private val sdk: OsmosSDK) : () -> AdRenderer {
    override operator fun invoke(): com.ai.osmos.ads.renderer.AdRenderer =
        com.ai.osmos.ads.renderer.AdRenderer(sdk.config)
}
