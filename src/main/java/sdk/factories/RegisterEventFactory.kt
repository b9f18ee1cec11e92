/*
 * Produces a new RegisterEvent from the SDK's config whenever the factory is invoked.
 */
package sdk.factories

import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.tracking.events.RegisterEvent

internal class RegisterEventFactory(private val sdk: OsmosSDK) : () -> RegisterEvent {
    override operator fun invoke(): RegisterEvent = RegisterEvent(sdk.config)
}
