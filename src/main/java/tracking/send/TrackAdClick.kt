/*
 * Builds the ad click URL from the configured event-tracking host and passes params and the
 * optional callback to trackEventsProcessor, returning its result as is.
 */
package tracking.send

import app.ads.AdEndpoint
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.utils.error.ErrorCallback

internal suspend fun RegisterEvent.trackAdClick(
    params: Map<String, Any>,
    callback: ErrorCallback?,
): Map<String, Any?>? {
    val base = config.eventTrackingHost
    // The click path is appended straight to the host, with no separator added.
    val url = "$base${AdEndpoint.AD_CLICK.path()}"
    return trackEventsProcessor(url, params, callback)
}
