/*
 * Calls the optional callback with the wrapped image ad's map and ignores the map it was given; a
 * null callback makes it do nothing.
 */
package ads.carousel

import ads.widget.adToMap
import com.ai.osmos.models.ads.ImageAd

class ImageAdCallbackWrapper(
    private val callback: ((Map<String, Any?>) -> Unit)?,
    private val imageAd: ImageAd
) : ((Map<String, Any?>) -> Unit) {
    override fun invoke(map: Map<String, Any?>) {
        callback?.invoke(imageAd.adToMap())
    }
}
