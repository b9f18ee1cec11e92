package ads

import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.models.ads.ImageAd
import ads.widget.adToMap

/**
 * Forwards a click on a banner-image to the ad-clicked listener.
 */
class BannerImageClickListener(
    private val bannerView: BannerAdView,
    private val imageAd: ImageAd
) : (Map<String, Any?>) -> Unit {
    /**
     * Reports the ad captured at construction, converted by adToMap, not the incoming map; no-op
     * without a listener.
     */
    override fun invoke(map: Map<String, Any?>) {
        bannerView.adClickedListener?.invoke(imageAd.adToMap())
    }
}
