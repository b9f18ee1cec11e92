/*
 * Holds one banner view and context and calls showEmptyView when run is awaited.
 */
package ads

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

/**
 * Shows the empty view for a banner-ad.
 */
class BannerLoadFailureEmptyView(
    private val bannerView: BannerAdView,
    private val context: Context
) {

    /**
     * Shows the empty view; the context passed in is used for it.
     */
    suspend fun run() {
        bannerView.showEmptyView(context)
    }
}
