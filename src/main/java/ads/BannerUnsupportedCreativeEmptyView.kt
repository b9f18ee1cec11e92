/*
 * Wraps one showEmptyView call on a banner view, using the context it was built with.
 */
package ads

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

/**
 * Shows the empty view for a banner-ad.
 */
class BannerUnsupportedCreativeEmptyView(
    private val bannerView: BannerAdView,
    private val context: Context
) {

    /**
     * Shows the empty view in the given context, with no suspension of its own.
     */
    suspend fun run() {
        bannerView.showEmptyView(context)
    }
}
