/*
 * Turns the ad stored under "ad" in a parameter map into what an InterstitialAdView shows. Reading
 * and checking run on the caller's dispatcher. Each outcome then switches to Dispatchers.Main and
 * either renders through InterstitialRenderer with the ad's client ubid or runs one of three
 * empty-view actions: missing ad, unsupported creative or a thrown exception. The three actions
 * call showEmptyView identically and differ only in which outcome picks them.
 */
package ads

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView
import com.ai.osmos.models.ads.BaseAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads an interstitial ad for a given AdView.
 * Checks the ad's creative and delegates rendering to the renderer.
 */
class InterstitialLoadTask(
    private val adParams: Map<String, Any?>,
    private val adView: InterstitialAdView,
    private val context: Context
) {

    /**
     * Every path ends in exactly one UI action on Dispatchers.Main: render, one of two empty
     * views, or the failure fallback.
     */
    suspend operator fun invoke() {
        // A throw from getCliUbid also ends in the load-failure view.
        try {
            // A missing "ad" key or a value of another type gives null and the missing-ad empty
            // view, not a cast exception.
            val ad: BaseAd? = adParams["ad"] as? BaseAd

            if (ad != null) {
                // Get the client ubid for the ad
                val ubid: String = adView.getCliUbid(ad)
                // Prefix matching is case-sensitive, so any other type or version shows the empty
                // view.
                val creative = ad.crt
                
                // Only image and video creatives are rendered
                if (creative.startsWith("osmos_sdk/image/v1/") || 
                    creative.startsWith("osmos_sdk/video/v1/")) {
                    
                    // Switch to main thread for UI operations
                    withContext(Dispatchers.Main) {
                        // Reached for a crt such as osmos_sdk/video/v1/ followed by anything;
                        // osmos_sdk/video/v2/ takes the unsupported branch.
                        InterstitialRenderer(ad, adView, context, ubid).render()
                    }
                    
                } else {
                    // Show empty view when creative is not supported
                    withContext(Dispatchers.Main) {
                        UnsupportedCreativeEmptyViewAction(adView, context).show()
                    }
                }
            } else {
                // Show empty view when ad is not available
                withContext(Dispatchers.Main) {
                    MissingAdEmptyViewAction(adView, context).show()
                }
            }
                
        } catch (e: Exception) {
            // If any exception occurs, show the empty view as a fallback
            withContext(Dispatchers.Main) {
                // Exceptions from the renderer and the empty-view actions also land here, because
                // they run inside the try.
                LoadFailureEmptyViewAction(adView, context).show()
            }
        }
    }
}
