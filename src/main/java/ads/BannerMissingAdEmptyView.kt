/*
 * Defers a single showEmptyView call on a banner view until run is called from a coroutine.
 */
package ads

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView

/**
 * Shows the empty view for a banner-ad.
 */
class BannerMissingAdEmptyView(
    private val bannerView: BannerAdView,
    private val context: Context
) {

    /**
     * Shows the empty view in the given context on the caller's dispatcher.
     */
    suspend fun run() {
        bannerView.showEmptyView(context)
    }
}
