/*
 * Builds a horizontal multi-ad carousel inside carouselView. It sizes items from the first ad,
 * puts a RecyclerView in a FrameLayout, and wires in the adapter, spacing and page indicators. It
 * also registers the RecyclerView with the coordinator read from carouselView. Auto-scroll is
 * switched off before the adapter is created, so the scroll listener later receives false.
 */
package ads

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ads.carousel.MultiAdCarouselAdapter
import ads.carousel.CarouselController
import ads.carousel.CarouselSpacingDecoration
import com.ai.osmos.ads.views.MultiAdCarouselView
import com.ai.osmos.models.ads.MultiAd

class MultiAdCarouselBuilder(
    private val carouselView: MultiAdCarouselView,
    private val context: Context,
    private val multiAds: List<MultiAd>
) {

    /**
     * Reads the coordinator, size limits and click listener from carouselView each time it is
     * called, so these must be set before build().
     */
    fun build() {
        val adsCoordinator = carouselView.adCoordinator
        val parentWidth = carouselView.adWidth
        val parentHeight = carouselView.adHeight
        val adClickListener = carouselView.adClickedListener

        // Prepare Layout Container
        val layAdCarousel = FrameLayout(context)
        // Only the first ad decides the size; an empty list passes null as multiAd.
        val dimensions = CarouselController.calculateAdSize(
            context = context,
            maxWidth = parentWidth,
            maxHeight = parentHeight,
            isCarouselAd = false,
            carouselAd = null,
            multiAd = multiAds.firstOrNull()
        )

        // Configure RecyclerView
        val recyclerView = RecyclerView(context) // Use local variable
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        
        // Width wraps the items, while height is fixed to the computed final carousel height.
        recyclerView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            dimensions.finalCarouselHeight
        )
        recyclerView.layoutManager = layoutManager

        // Auto-scroll stays off for the multi-ad carousel
        adsCoordinator.autoScroll = false

        // Initialize Adapter
        val adapter = MultiAdCarouselAdapter(
            controller = adsCoordinator,
            context = context,
            items = multiAds,
            maxWidth = dimensions.carouselWidth,
            maxHeight = dimensions.carouselHeight,
            autoPlay = dimensions.isClamped,
            onAdClick = adClickListener
        )
        
        recyclerView.adapter = adapter
        adsCoordinator.multiRecyclerView = recyclerView // Register with coordinator

        // Apply Spacing Decoration
        val spacingPx = (10 * context.resources.displayMetrics.density).toInt()
        // toInt() truncates the 10 dp gap in pixels, so a density of 2.0 gives 20 px and a density
        // of 1.33 gives 13 px.
        recyclerView.addItemDecoration(CarouselSpacingDecoration(spacingPx))

        // Setup Page Indicators
        layAdCarousel.addView(recyclerView)
        adsCoordinator.addPageIndicators(context, layAdCarousel, null, multiAds)

        // Attach Scroll Listener
        // Pass coordinator's auto-scroll flag and the RecyclerView
        adsCoordinator.attachScrollListener(
            isCarouselAd = adsCoordinator.autoScroll,
            recyclerView = recyclerView
        )

        // Add to View Container
        carouselView.addView(layAdCarousel)
    }
}
