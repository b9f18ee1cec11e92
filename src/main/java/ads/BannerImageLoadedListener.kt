package ads

import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.models.ads.ImageAd

/**
 * Forwards a loaded banner-image to the view's load listener.
 */
class BannerImageLoadedListener(private val bannerView: BannerAdView) : (ImageAd, String) -> Unit {
    /**
     * Does nothing when the view has no load listener set.
     */
    override fun invoke(ad: ImageAd, cliUbid: String) {
        bannerView.onViewLoadListener?.invoke(ad, cliUbid)
    }

}
