/*
 * Builds a horizontally scrolling carousel ad inside a CarouselAdView from the ad passed in the
 * params map. The suspend load checks the view, the ad and its creative type first, then does all
 * view work on the main dispatcher. CarouselController is shared state: the loader sets its
 * auto-scroll flag and RecyclerView, and its later page-indicator and scroll-listener calls read
 * them back. A failed check, a non-carousel ad or any thrown exception ends in the view's empty
 * state instead of a carousel.
 */
package ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ai.osmos.ads.views.CarouselAdView
import com.ai.osmos.models.ads.BaseAd
import com.ai.osmos.models.ads.CarouselAd
import ads.carousel.CarouselAdapter
import ads.carousel.CarouselController
import ads.carousel.CarouselSpacingDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CarouselLoader constructor(
    private val adView: CarouselAdView,
    private val params: Map<String, Any?>,
    private val context: Context
) {

    suspend fun load() {
        try {
            // Each early exit switches to the main dispatcher before showing the empty view,
            // because it touches the view hierarchy.
            if (!adView.isRecyclerViewAvailable()) { withContext(Dispatchers.Main) { adView.showEmptyView(context) }; return }
            // The ad is read from the "ad" key, so a missing entry or a value that is not a BaseAd
            // gives the empty view.
            val ad = params["ad"] as? BaseAd ?: run { withContext(Dispatchers.Main) { adView.showEmptyView(context) }; return }
            val cliUbid = adView.getCliUbid(ad)
            val crt = ad.crt
            // Only creatives whose crt starts with this carousel prefix go on to be rendered.
            if (!crt.startsWith("osmos_sdk/carousel/v1/")) { withContext(Dispatchers.Main) { adView.showEmptyView(context) }; return }
            withContext(Dispatchers.Main) {
                // An ad can pass the prefix check and still not be a CarouselAd, in which case the
                // else branch shows the empty view.
                val carouselAd = ad as? CarouselAd
                if (carouselAd != null) {

                    val controller = adView.carouselController

                    val cards = carouselAd.elements.carouselCards
                    val listener = adView.itemClickedListener

                    // Create container view
                    val container = FrameLayout(context)

                    // Calculate ad sizes
                    val sizes =
                        CarouselController.calculateAdSize(context, adView.adWidth, adView.adHeight, true, carouselAd, null)

                    val rvCarousel = RecyclerView(context).apply {
                        layoutManager =
                            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                        // Width wraps the cards, while height is fixed to the computed final
                        // carousel height.
                        layoutParams = ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            sizes.finalCarouselHeight
                        )
                    }

                    controller.autoScroll = true

                    // Each card is sized from the width and height given by calculateAdSize, and
                    // the clamp flag is passed through.
                    rvCarousel.adapter = CarouselAdapter(
                        controller,
                        context,
                        cards,
                        carouselAd,
                        cliUbid,
                        sizes.carouselWidth,
                        sizes.carouselHeight,
                        sizes.isClamped,
                        listener
                    )

                    // This must be set before the addView, page indicator and scroll listener
                    // steps below, which read the RecyclerView back from the controller.
                    controller.recyclerView = rvCarousel

                    // Converts 10 dp of spacing to pixels, so a density of 2.0 gives 20 px and a
                    // fractional result is truncated.
                    val decoration = CarouselSpacingDecoration((10 * context.resources.displayMetrics.density).toInt())
                    rvCarousel.addItemDecoration(decoration)

                    container.addView(controller.recyclerView)

                    controller.addPageIndicators(context, container, cards, null)

                    controller.attachScrollListener(controller.autoScroll, controller.recyclerView)

                    adView.addView(container)
                } else {
                    adView.showEmptyView(context)
                }
            }
        } catch (e: Exception) {
            // This also catches failures thrown inside the main-dispatcher block.
            withContext(Dispatchers.Main) { adView.showEmptyView(context) }
        }
    }
}
