/*
 * Loads a banner from a params map: it takes the BaseAd under "ad", picks one of four tasks by
 * whether the ad is present and by its crt prefix, and runs that task on the main thread. Any
 * exception switches to a failure empty view.
 */
package ads

import android.content.Context
import com.ai.osmos.ads.views.BannerAdView
import com.ai.osmos.models.ads.BaseAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class BannerAdLoader(private val params: Map<String, Any?>, private val adView: BannerAdView, private val context: Context) {
    suspend fun load() {
        try {
            // A missing value, or one that is not a BaseAd, becomes null and leads to the
            // missing-ad view.
            val ad = params["ad"] as? BaseAd

            if (ad != null) {
                val cliUbid = adView.getCliUbid(ad)
                val crt = ad.crt
                // Only image and video creatives are rendered
                if (!(crt.startsWith("osmos_sdk/image/v1/") || crt.startsWith("osmos_sdk/video/v1/"))) {
                    withContext(Dispatchers.Main) {
                        BannerUnsupportedCreativeEmptyView(adView, context).run()
                    }
                    return
                }

                withContext(Dispatchers.Main) {
                    BannerRenderTask(adView, ad, context, cliUbid).run()
                }
            } else {
                withContext(Dispatchers.Main) {
                    BannerMissingAdEmptyView(adView, context).run()
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                BannerLoadFailureEmptyView(adView, context).run()
            }
        }
    }
}
