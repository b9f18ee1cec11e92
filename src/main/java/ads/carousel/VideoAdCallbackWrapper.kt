/*
 * Calls the optional callback with the wrapped video ad's map, ignoring the map passed in.
 */
package ads.carousel

import ads.widget.adToMap
import com.ai.osmos.models.ads.VideoAd

class VideoAdCallbackWrapper(
    private val callback: ((Map<String, Any?>) -> Unit)?,
    private val videoAd: VideoAd
) : ((Map<String, Any?>) -> Unit) {
    override fun invoke(map: Map<String, Any?>) {
        callback?.invoke(videoAd.adToMap())
    }
}
