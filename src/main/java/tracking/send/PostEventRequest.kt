package tracking.send

import app.ads.HttpMethod
import com.ai.osmos.tracking.events.RegisterEvent

suspend fun RegisterEvent.postEventRequest(url: String, params: Map<String, String>): Any? {
    // Params are folded into the URL itself; the last two call arguments stay null.
    val finalUrl = com.ai.osmos.network.WebConstants.buildUrl(url, params)
    return webService.callApiWithException(finalUrl, HttpMethod.POST, null, null)
}
