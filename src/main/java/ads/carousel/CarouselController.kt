/*
 * Tracks which item of a horizontal carousel or multi-ad RecyclerView sits nearest the list's
 * centre, and keeps page dots and video playback in step with it. A scroll listener calls
 * updateSelection on every scroll and once after layout. When the centred adapter position
 * changes, the old item's player is paused, the dot at the new position turns white and the new
 * item's video is started through playerController. The selected position lives in selectedIndex
 * and is shared by both lists. The companion object sizes the ad from screen metrics, caller
 * limits and the ad's own media size.
 */
package ads.carousel

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ads.callback.AdEventCallback
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.CarouselAdElement
import com.ai.osmos.models.ads.MultiAd
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs
import kotlin.math.min

class CarouselController(scope: CoroutineScope,val adTracker: app.ads.callback.AdEventCallback) {

    val imageLoader = ImageAdLoader(scope,adTracker)
    val playerController= VideoAdManager(scope,adTracker)

    /**
     * Adapter position of the centred item, or -1 before any selection; compared with each new
     * result so work happens only on a change.
     */
    private var selectedIndex = -1
    private var indicatorLayout: LinearLayout? = null
    /**
     * Both lists must be assigned before updateSelection runs for the matching mode, or reading
     * them throws.
     */
    lateinit var recyclerView: RecyclerView
    lateinit var multiRecyclerView: RecyclerView

    // Flag to control auto-scrolling
    var autoScroll  = false
     fun attachScrollListener(isCarouselAd: Boolean, recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
                // While autoScroll is on, each time scrolling settles the list is moved one pixel
                // to the right.
                if (autoScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    rv.scrollBy(1, 0)
                }
            }

            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                updateSelection(isCarouselAd)
            }
        })
        // Posted so the first selection runs after layout, when width and children are known.
        recyclerView.post { updateSelection(isCarouselAd) }
    }

     /**
      * Adds one gray dot per card, or per multi-ad only when carouselCards is null; an empty card
      * list adds no dots. The bottom margin of 16 is raw pixels.
      */
     fun addPageIndicators(context: Context, rootView: FrameLayout, carouselCards: List<CarouselAdElement>?,multiAds: List<MultiAd>?) {
        indicatorLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                bottomMargin = 16
            }
        }
        (carouselCards ?: multiAds)?.forEach {
            indicatorLayout?.addView(TextView(context).apply {
                text = "•"
                textSize = 20f
                setTextColor(Color.GRAY)
            })
        }
        rootView.addView(indicatorLayout)
    }

     /**
      * Picks the child whose centre is nearest the list's centre: with width 1000 (centre 500) and
      * children centred at 300 and 700, distances tie at 200 and the earlier child wins because
      * only a strictly smaller distance replaces it.
      */
     fun updateSelection(isCarouselAd: Boolean) {
        val view = if (isCarouselAd) recyclerView else multiRecyclerView
        val centerX = view.width / 2
        var closestPosition = -1
        var closestDistance = Int.MAX_VALUE

        if (isCarouselAd) {
            for (i in 0 until view.childCount) {
                if(recyclerView.childCount==0){
                    return
                }
                val child = recyclerView.getChildAt(i)
                val childCenter = child.left + child.width / 2
                val distance = abs(childCenter - centerX)
                if (distance < closestDistance) {
                    closestDistance = distance
                    closestPosition = recyclerView.getChildAdapterPosition(child)
                }
            }
        }else{
            for (i in 0 until view.childCount) {
                if(multiRecyclerView.childCount==0){
                    return
                }
                val child = multiRecyclerView.getChildAt(i)
                val childCenter = child.left + child.width / 2
                val distance = abs(childCenter - centerX)
                if (distance < closestDistance) {
                    closestDistance = distance
                    closestPosition = multiRecyclerView.getChildAdapterPosition(child)
                }
            }
        }

        // Also runs when no child was found, so selectedIndex can return to -1.
        if (closestPosition != selectedIndex) {
            val recycler = if (isCarouselAd) recyclerView else multiRecyclerView
            // Looked up before selectedIndex changes, so this is the previously centred item; a
            // holder scrolled out of view is null and nothing is paused.
            val oldHolder = recycler.findViewHolderForAdapterPosition(selectedIndex)
            if (isCarouselAd && oldHolder is VideoViewHolder) {
                oldHolder.playerView.player?.playWhenReady = false
            }else if(!isCarouselAd&& oldHolder is MultiAdVideoViewHolder){
                oldHolder.playerView.player?.playWhenReady = false
            }

            selectedIndex = closestPosition


            // Dot index is compared with adapter position, so a position past the last dot leaves
            // all dots gray.
            indicatorLayout?.let{
                for (i in 0 until it.childCount) {
                    (it.getChildAt(i) as? TextView)?.setTextColor(
                        if (i == selectedIndex) Color.WHITE else Color.GRAY
                    )
                }
            }

            val activeRecycler = if (isCarouselAd) recyclerView else multiRecyclerView
            updatePlayback(activeRecycler, selectedIndex, isCarouselAd)
        }
    }

    private fun updatePlayback(recycler: RecyclerView, currentIndex: Int, isCarouselAd: Boolean) {
        val holder = recycler.findViewHolderForAdapterPosition(currentIndex)
        if (isCarouselAd && holder is VideoViewHolder) {
            // Posted so playback starts after pending layout of the holder's frame.
            holder.frame.post {
                playerController.playOnlyView(holder.playerView)
            }
        }else if(!isCarouselAd&& holder is MultiAdVideoViewHolder){
            holder.frame.post {
                playerController.playOnlyView(holder.playerView)
            }
        }
    }

    companion object {
        /**
         * Without both limits, or with both within 80% of the screen, the target is treated as dp
         * and scaled by density. Example: a 1080x1920 screen gives defaults 864x1536, and maxWidth
         * 1000 with maxHeight 500 gives target 864x500; since 1000 exceeds 864, useTargetSize is
         * true and 864x500 is returned unscaled.
         */
        fun calculateAdSize(
            context: Context, maxWidth: Int?, maxHeight: Int?, isCarouselAd: Boolean,
            carouselAd: CarouselAd?, multiAd: MultiAd?
        ): LayoutResult {
            val screenWidth = Resources.getSystem().displayMetrics.widthPixels.toFloat()
            val screenHeight = Resources.getSystem().displayMetrics.heightPixels.toFloat()
            val defaultWidth = (screenWidth * 0.8f).toInt()
            val defaultHeight = (screenHeight * 0.8f).toInt()

            // The base size comes from the first card's media or the multi-ad elements, falling
            // back to the default; it only affects height when maxHeight is null, and is otherwise
            // just returned.
            val baseWidth = if (isCarouselAd) carouselAd?.elements?.carouselCards?.firstOrNull()?.media?.width ?: defaultWidth else multiAd?.elements?.width ?: defaultWidth
            val baseHeight = if (isCarouselAd) carouselAd?.elements?.carouselCards?.firstOrNull()?.media?.height ?: defaultHeight else multiAd?.elements?.height ?: defaultHeight

            val targetWidth = min(maxWidth ?: defaultWidth, defaultWidth)
            val targetHeight = min(maxHeight ?: baseHeight, defaultHeight)
            val useTargetSize = maxWidth != null && maxHeight != null && (maxWidth > defaultWidth || maxHeight > defaultHeight)

            val finalWidth = if (useTargetSize) targetWidth else (targetWidth * context.resources.displayMetrics.density).toInt()
            val finalHeight = if (useTargetSize) targetHeight else (targetHeight * context.resources.displayMetrics.density).toInt()

            return LayoutResult(finalWidth, finalHeight, baseWidth, baseHeight, targetWidth, targetHeight, useTargetSize)
        }
    }
}
