/*
 * Holds a no-op load listener that ignores both arguments.
 */
package ads

import com.ai.osmos.models.ads.ImageAd

object EmptyViewLoadListener {
    val EMPTY: (ImageAd, String) -> Unit = { _: ImageAd, _: String -> }
}
