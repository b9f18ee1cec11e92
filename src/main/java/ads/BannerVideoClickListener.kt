package ads

import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.models.ads.VideoAd
import ads.widget.adToMap

/**
 * Forwards a click on a banner-video to the ad-clicked listener.
 */
class BannerVideoClickListener(
    private val bannerView: BannerAdView,
    private val videoAd: VideoAd
) : (Map<String, Any?>) -> Unit {
    /**
     * Reports the video ad captured at construction, converted by adToMap, not the incoming map;
     * no-op without a listener.
     */
    override fun invoke(map: Map<String, Any?>) {
        bannerView.adClickedListener?.invoke(videoAd.adToMap())
    }
}
