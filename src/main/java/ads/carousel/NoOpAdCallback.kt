/*
 * Callback that ignores every ad and id, shared through the single NO_OP instance.
 */
package ads.carousel

import com.ai.osmos.models.ads.ImageAd

class NoOpAdCallback : ((ImageAd, String) -> Unit) {
    override fun invoke(ad: ImageAd, cliUbid: String) {
        // No-op
    }

    companion object {
        val NO_OP = NoOpAdCallback()
    }
}
