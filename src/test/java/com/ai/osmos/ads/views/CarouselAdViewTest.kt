/*
 * Checks the carousel and multi-ad carousel views against a local StubAdServer. They build a
 * RecyclerView of cards with one indicator dot per card. Tracking requests go straight to the
 * server, and these tests read back the cli_ubid values they carry. Tests wait on the main looper
 * until images load, impressions, clicks and mute actions arrive, and scrolling makes the centred
 * card the selected one. That selected card drives the dot colours and video playback. Detaching
 * the views releases players, and any ad the view cannot show becomes a single hidden TextView.
 */
package com.ai.osmos.ads.views

import StubAdServer
import ads.carousel.MultiAdVideoViewHolder
import ads.carousel.VideoViewHolder
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.impl.WorkManagerImpl
import com.ai.osmos.ads.views.managers.CarouselAdOptionalParams
import com.ai.osmos.ads.views.managers.MultiAdCarouselOptionalParams
import com.ai.osmos.core.Config
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.CarouselAd
import com.ai.osmos.models.ads.CarouselAdElement
import com.ai.osmos.models.ads.CarouselAdElementsWrapper
import com.ai.osmos.models.ads.MediaElement
import com.ai.osmos.models.ads.MultiAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.robolectric.annotation.Config as RoboConfig

/**
 * The qualifiers give a 400×800 dp screen at xhdpi, two pixels per dp, which the width and offset
 * checks rely on.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w400dp-h800dp-xhdpi")
class CarouselAdViewTest {
    private lateinit var server: StubAdServer
    private lateinit var activity: Activity
    private lateinit var sdk: OsmosSDK
    private val crt = "osmos_sdk/carousel/v1/cards"

    @Before
    fun setUp() {
        server = StubAdServer.start(0, false)
        // Only the last host, the tracking host, points at the stub server; the first two are
        // never contacted here.
        sdk = OsmosSDK(Config("c1", false, "https://d.test", "https://p.test", server.baseUrl()))
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With no WorkManager the trackers post straight to the stand-in server (no SQLite needed).
        WorkManagerImpl.setDelegate(null)
    }

    @After
    fun tearDown() = server.stop()

    private fun media(name: String) = "${server.mediaBaseUrl()}/media/$name"

    /**
     * Up to 300 polls. Each one advances the main looper by 20 ms of fake time, then sleeps 10 ms
     * so network and image work can finish; it fails the test on timeout.
     */
    private fun await(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (cond()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /** cli_ubid of every event the server got under that event_name ("click": the /aclick path). */
    private fun tracked(event: String) = server.requests()
        .filter { if (event == "click") it.path == "/aclick" else it.param("event_name") == event }
        .map { it.param("cli_ubid") }.toSet()

    /**
     * Depth-first search for the first descendant of the given class.
     */
    private fun ViewGroup.find(cls: Class<*>): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (cls.isInstance(child)) return child
            (child as? ViewGroup)?.find(cls)?.let { return it }
        }
        return null
    }

    /** The indicator dots follow the list in the view's container. */
    private fun colours(root: ViewGroup) = ((root.getChildAt(0) as ViewGroup).getChildAt(1) as LinearLayout)
        .let { l -> (0 until l.childCount).map { (l.getChildAt(it) as TextView).currentTextColor } }

    /**
     * Every carousel ad here has cliUbid "cli"; per-card events extend it with the card index.
     */
    private fun carouselAd(cards: List<CarouselAdElement>, crt: String = this.crt) = CarouselAd(
        7, "au1", 1, "ct", "it", "u1", crt, CarouselAdElementsWrapper(cards), cliUbid = "cli"
    )

    @Test
    fun carouselShowsCardsTracksImpressionsClicksAndMuteAndPlaysTheCentredVideo() {
        // An image, a video and an image card, each 300 dp wide and 100 dp high; the types differ
        // in case on purpose.
        val cards = listOf(
            CarouselAdElement(MediaElement(media("card1.png"), 100, 300, "image"), "https://shop/1"),
            CarouselAdElement(MediaElement(media("clip.mp4"), 100, 300, "video"), "https://shop/2"),
            CarouselAdElement(MediaElement(media("card2.png"), 100, 300, "IMAGE"), "https://shop/3")
        )
        // showAd returns the concrete view, so the test can register the three-argument item click
        // listener.
        val view = sdk.carouselAdView().showAd(activity, mapOf("ad" to carouselAd(cards)), CarouselAdOptionalParams()) as CarouselAdView
        val clicks = mutableListOf<Triple<Map<String, Any?>, Map<String, Any?>, String>>()
        view.setAdItemClickListener { ad, creative, url -> clicks += Triple(ad, creative, url) }
        activity.setContentView(view)
        // The first ImageView with a drawable shows that card one has loaded.
        await("first image") { (view.find(ImageView::class.java) as? ImageView)?.drawable != null }
        // The first card's impression carries the cliUbid with the index suffix, "cli-0".
        await("impression") { tracked("funnel_impression").contains("cli-0") }

        val rv = view.find(RecyclerView::class.java) as RecyclerView
        assertEquals(3, rv.adapter!!.itemCount)
        // One dot per card; the card nearest the centre (the first) is white.
        assertEquals(listOf(Color.WHITE, Color.GRAY, Color.GRAY), colours(view))
        // Image cards are 300 dp wide at density 2, spaced by 10 dp.
        assertEquals(600, rv.getChildAt(0).width)
        // The second card starts after the first card's 600 px plus a 20 px gap, so 620.
        assertEquals(620, rv.getChildAt(1).left)

        // The click listener gets the ad, the clicked card's creative and its destination URL.
        rv.getChildAt(0).performClick()
        val (ad, creative, url) = clicks.single()
        assertEquals("u1", ad["uclid"])
        assertEquals(media("card1.png"), creative["value"])
        assertEquals("https://shop/1", url)
        // The click request carries the plain cliUbid, with no card index.
        await("click") { tracked("click") == setOf("cli") }

        // The second card uses the video holder, whose player is attached asynchronously.
        val video = rv.findViewHolderForAdapterPosition(1) as VideoViewHolder
        await("video player") { video.playerView.player != null }
        val player = video.playerView.player!!
        assertEquals(0f, player.volume)
        // Scrolling by one card width plus the gap centres the video card.
        rv.scrollBy(620, 0)
        await("video selected") { colours(view)[1] == Color.WHITE }
        // The selected video card plays.
        assertTrue(player.playWhenReady)
        // The video card gets its own impression, "cli-1", once it is selected.
        await("video impression") { tracked("funnel_impression").contains("cli-1") }
        // The mute button sits beside the player in the card's container.
        ((video.frame.getChildAt(0) as ViewGroup).getChildAt(1)).performClick()
        // The button toggles mute: the player goes from volume 0 to 1.
        assertEquals(1f, player.volume)
        // The mute toggle is reported as a video action for that card only.
        await("mute") { tracked("funnel_video_action") == setOf("cli-1") }
        rv.scrollBy(620, 0)
        await("last card selected") { colours(view)[2] == Color.WHITE }
        // Once the video card is no longer selected, its player stops playing.
        assertFalse(player.playWhenReady)
    }

    @Test
    fun multiAdCarouselShowsOneCardPerAdTracksPositionIdsAndReleasesPlayersOnDetach() {
        // Builds one MultiAd per card, each with its own uclid u<i> and cliUbid m<i>.
        fun ad(i: Int, name: String, type: String) = MultiAd(
            7, "au2", i, "ct", "it", "u$i", "osmos_sdk/image/v1/x",
            AdElement(media(name), 100, 300, type, "https://shop/$i"), cliUbid = "m$i"
        )
        val ads = listOf(ad(0, "card1.png", "image"), ad(1, "clip.mp4", "video"), ad(2, "card2.png", "image"))
        val view = sdk.multiAdCarouselView().showAd(activity, mapOf("ad" to ads), MultiAdCarouselOptionalParams()) as MultiAdCarouselView
        val clicked = mutableListOf<Map<String, Any?>>()
        view.setAdClickListener { clicked += it }
        activity.setContentView(view)
        // Multi-ad impressions combine the ad's own cliUbid with its position, so ad 0 gives
        // "m0-0".
        await("impression") { tracked("funnel_impression").contains("m0-0") }

        val rv = view.find(RecyclerView::class.java) as RecyclerView
        assertEquals(3, rv.adapter!!.itemCount)
        assertEquals(listOf(Color.WHITE, Color.GRAY, Color.GRAY), colours(view))
        rv.getChildAt(0).performClick()
        assertEquals("u0", clicked.single()["uclid"])
        // The click request carries the ad's own cliUbid, with no position.
        await("click") { tracked("click") == setOf("m0") }

        val video = rv.findViewHolderForAdapterPosition(1) as MultiAdVideoViewHolder
        await("video player") { video.playerView.player != null }
        // Replacing the content view detaches the carousel.
        activity.setContentView(FrameLayout(activity))
        // Idling lets the detach handling run before the player is checked.
        shadowOf(Looper.getMainLooper()).idle()
        // The video card's player has been taken off its PlayerView.
        assertNull(video.playerView.player)
    }

    @Test
    fun aWrongCrtLoadedIntoAnAttachedCarouselShowsTheEmptyViewAndTheLayoutGoesOn() {
        // An empty map first, so the view starts out as the empty view.
        val view = sdk.carouselAdView().showAd(activity, emptyMap(), CarouselAdOptionalParams()) as CarouselAdView
        val layout = FrameLayout(activity).apply { addView(view) }
        activity.setContentView(layout)
        shadowOf(Looper.getMainLooper()).idle()
        val card = CarouselAdElement(MediaElement(media("card1.png"), 100, 300, "image"), "d")
        // Loading an image-crt ad into the already attached carousel view.
        view.loadAd(mapOf("ad" to carouselAd(listOf(card), "osmos_sdk/image/v1/x")), activity as Context)
        await("empty view") { view.childCount == 1 && view.getChildAt(0) is TextView }
        val after = TextView(activity).apply { text = "after" }
        layout.addView(after)
        // A sibling added after the empty view gets a real size, so layout of the parent carries
        // on past it.
        await("layout after the empty view") { after.width > 0 && after.height > 0 }
    }

    @Test
    fun emptyMapMissingAdWrongCrtOrWrongTypeShowTheEmptyView() {
        val carousel = sdk.carouselAdView()
        val multi = sdk.multiAdCarouselView()
        val card = CarouselAdElement(MediaElement(media("card1.png"), 100, 300, "image"), "d")
        // Three carousel cases (empty map, no ad key, image crt) and two multi-ad cases (empty
        // map, ad not a list).
        val views = listOf(
            carousel.showAd(activity, emptyMap(), CarouselAdOptionalParams()),
            carousel.showAd(activity, mapOf("other" to 1), CarouselAdOptionalParams()),
            carousel.showAd(activity, mapOf("ad" to carouselAd(listOf(card), "osmos_sdk/image/v1/x")), CarouselAdOptionalParams()),
            multi.showAd(activity, emptyMap(), MultiAdCarouselOptionalParams()),
            multi.showAd(activity, mapOf("ad" to "not a list"), MultiAdCarouselOptionalParams())
        )
        views.forEach { v ->
            assertNotNull(v)
            // Each view ends up with exactly one child, a TextView.
            await("empty view") { ((v as ViewGroup).childCount == 1 && v.getChildAt(0) is TextView) }
            // The empty TextView is hidden with GONE, so it takes no space.
            assertEquals(View.GONE, (v as ViewGroup).getChildAt(0).visibility)
        }
    }
}
