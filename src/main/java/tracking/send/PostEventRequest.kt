/*
 * Issues a POST through the event's web service to a URL assembled from the base address and
 * parameters.
 */
package tracking.send

import app.ads.HttpMethod
import com.ai.osmos.tracking.events.RegisterEvent

internal suspend fun RegisterEvent.postEventRequest(url: String, params: Map<String, Any>): Map<String, Any?> {
    val finalUrl = com.ai.osmos.network.WebConstants.buildUrl(url, params)
    return webService.callApiWithException(finalUrl, HttpMethod.POST, null, null)
}
