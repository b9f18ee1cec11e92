package ads

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.models.ads.MultiAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Task that handles the loading and rendering of a carousel ad.
 */
class MultiAdCarouselLoadTask(
    private val carouselView: MultiAdCarouselView,
    private val adParams: Map<String, Any?>,
    private val context: Context
) {
    /**
     * Executes the carousel loading logic.
     */
    suspend operator fun invoke() {
        // Every view change, the early returns' empty view included, is made on Dispatchers.Main.
        try {
            // Ensure the carousel RecyclerView is available before proceeding
            if (!carouselView.isRecyclerViewAvailable()) {
                withContext(Dispatchers.Main) { carouselView.showEmptyView(context) }
                return
            }

            // Parse the list of ads from the response parameters
            val multiAds: List<MultiAd>? = adParams["ad"] as? List<MultiAd>
            
            // If the ad list is missing, show an empty view
            if (multiAds == null) {
                // The cast checks only for a List, not its element types. An element that is not a
                // MultiAd fails when it is used and falls into the catch. An empty list still
                // builds an empty carousel.
                withContext(Dispatchers.Main) { carouselView.showEmptyView(context) }
                return
            }
            
            // Switch to the main thread to build and render the carousel UI
            withContext(Dispatchers.Main) {
                MultiAdCarouselBuilder(
                    carouselView,
                    context,
                    multiAds
                ).build()
            }
        } catch (e: Exception) {
            // Fallback to empty view on error
            withContext(Dispatchers.Main) {
                CarouselEmptyViewTask(carouselView, context).execute()
            }
        }
    }
}
