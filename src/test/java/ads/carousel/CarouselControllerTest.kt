/*
 * Robolectric tests of CarouselController on a fixed 400x800 dp screen at xhdpi density. The first
 * test traces calculateAdSize through its caps, dp scaling and clamping with one ad per fixture.
 * Each LayoutResult reads as final pixel size first, then the base pair, then the size before
 * scaling, then whether it was clamped. The second test lays out a real horizontal RecyclerView in
 * an Activity, hooks the controller's page indicators and scroll listener to it, and scrolls by
 * exact amounts to see which dot turns white.
 */
package ads.carousel

import android.app.Activity
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ads.callback.AdEventCallback
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.CarouselAdElement
import com.ai.osmos.models.ads.CarouselAdElementsWrapper
import com.ai.osmos.models.ads.MediaElement
import com.ai.osmos.models.ads.MultiAd
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.MainScope
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class CarouselControllerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * The element carries a fixed 150 and the given height, which come back as the base pair in
     * each LayoutResult.
     */
    private fun multiAd(height: Int) =
        MultiAd(1, "au", 1, "c", "i", "u", "crt", AdElement("v", height, 150, "image"))

    /**
     * The same element as a single carousel card, so the carousel has exactly one card.
     */
    private fun carouselAd(height: Int) = CarouselAd(
        1, "au", 1, "c", "i", "u", "crt",
        CarouselAdElementsWrapper(listOf(CarouselAdElement(MediaElement("v", height, 150, "image"), "d")))
    )

    @Test
    fun calculateAdSizeCapsAt80PercentOfTheScreenAndScalesDpUnlessClamped() {
        // 400x800 dp at density 2: the screen is 800x1600 px, so the defaults are 640x1280.
        fun size(w: Int?, h: Int?, model: Boolean, height: Int) =
            CarouselController.calculateAdSize(context, w, h, model, carouselAd(height), multiAd(height))

        // Within the caps the size is dp, scaled to px; the base is the first card's size.
        assertEquals(LayoutResult(600, 400, 150, 100, 300, 200, false), size(300, 200, true, 100))
        // Height 90 changes only the base's second value; the requested 300x200 dp still doubles
        // to 600x400 px.
        assertEquals(LayoutResult(600, 400, 150, 90, 300, 200, false), size(300, 200, false, 90))
        // One requested side over its cap clamps it and takes both as px, unscaled.
        assertEquals(LayoutResult(640, 200, 150, 100, 640, 200, true), size(900, 200, true, 100))
        // 5000 exceeds the 1280 cap and becomes 1280, and the width stays 300 px instead of
        // doubling.
        assertEquals(LayoutResult(300, 1280, 150, 100, 300, 1280, true), size(300, 5000, true, 100))
        // Without a requested size: 80 % of the screen wide, the ad's own height capped at 80 %.
        assertEquals(LayoutResult(1280, 200, 150, 100, 640, 100, false), size(null, null, true, 100))
        // Ad height 3000 is capped to 1280 dp and doubled to 2560 px, while the base keeps 3000.
        assertEquals(LayoutResult(1280, 2560, 150, 3000, 640, 1280, false), size(null, null, false, 3000))
        // Only one side given: never clamped, so still scaled.
        assertEquals(LayoutResult(1280, 400, 150, 100, 640, 200, false), size(null, 200, true, 100))
        // No ad at all: the base falls back to the defaults.
        assertEquals(LayoutResult(1280, 2560, 640, 1280, 640, 1280, false),
            CarouselController.calculateAdSize(context, null, null, false, null, null))
    }

    @Test
    fun nearestCardToTheCentreIsSelectedWithOneIndicatorPerAd() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Ignores every event, since this test reads only the indicator colours.
        val tracker = object : AdEventCallback {
            override fun reportImpression(uclid: String, cliUbid: String) {}
            override fun reportClick(uclid: String, cliUbid: String) {}
            override fun reportVideoAction(seconds: Int, uclid: String, cliUbid: String, actionType: String) {}
            override fun reportVideoProgress(uclid: String, viewSec: Int, durationSec: Int, cliUbid: String) {}
            override fun registerErrorCallback(errorCallback: ErrorCallback?) {}
        }
        val controller = CarouselController(MainScope(), tracker)
        // Four 200 px cards in a 300 px list: the centre is at x = 150.
        val rv = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
                override fun getItemCount() = 4
                // Each card is a plain 200x100 px view, so card positions follow from the scroll
                // offset alone.
                override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) =
                    object : RecyclerView.ViewHolder(View(activity).apply { layoutParams = RecyclerView.LayoutParams(200, 100) }) {}
                override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            }
        }
        // The list is root's first child, so the dot row added by addPageIndicators becomes child
        // 1.
        val root = FrameLayout(activity).apply { addView(rv, FrameLayout.LayoutParams(300, 100)) }
        controller.multiRecyclerView = rv
        // Four MultiAds and no carousel cards give four dots.
        controller.addPageIndicators(activity, root, null, List(4) { multiAd(100) })
        controller.attachScrollListener(false, rv)
        activity.setContentView(root)
        // Idling runs layout and the initial selection before the first assertion.
        shadowOf(Looper.getMainLooper()).idle()

        val dots = (root.getChildAt(1) as android.widget.LinearLayout)
        fun colours() = (0 until dots.childCount).map { (dots.getChildAt(it) as TextView).currentTextColor }
        val (w, g) = Color.WHITE to Color.GRAY
        // Unscrolled, card 0 is centred at 100, which is 50 from 150, while card 1 at 300 is 150
        // away, so dot 0 is white.
        assertEquals(listOf(w, g, g, g), colours())
        // Card 1 spans 50..250, centred exactly.
        rv.scrollBy(150, 0)
        assertEquals(listOf(g, w, g, g), colours())
        // Cards 1 and 2 centred at 50 and 250: a tie keeps the earlier card.
        rv.scrollBy(100, 0)
        assertEquals(listOf(g, w, g, g), colours())
        // Card 2 now at 240, nearer than card 1 at 40.
        rv.scrollBy(10, 0)
        assertEquals(listOf(g, g, w, g), colours())

        // The carousel's own cards give the count the same way.
        val other = FrameLayout(activity)
        // One carousel card is passed with a null ad list; nothing else is in other, so the dot
        // row is its first child.
        controller.addPageIndicators(activity, other, carouselAd(100).elements.carouselCards, null)
        assertEquals(1, (other.getChildAt(0) as android.widget.LinearLayout).childCount)
    }
}
