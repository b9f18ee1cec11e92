package com.ai.osmos.ads.views

import StubAdServer
import android.app.Activity
import android.app.Dialog
import android.content.res.Resources
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import ads.AdView
import ads.LayoutResult
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.ai.osmos.ads.views.managers.BannerAdOptionalParams
import com.ai.osmos.ads.views.managers.InterstitialAdOptionalParams
import com.ai.osmos.core.Config
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.ImageAd
import com.ai.osmos.models.ads.VideoAd
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The qualifiers give a 360×640 dp screen at xhdpi, so one dp is two pixels. The size assertions
 * below multiply dp values by density.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w360dp-h640dp-xhdpi")
class BannerInterstitialAdViewTest {
    private lateinit var activity: Activity
    private lateinit var server: StubAdServer
    private lateinit var sdk: OsmosSDK
    private val errors = mutableListOf<String>()
    private val clicks = mutableListOf<Map<String, Any?>>()
    /**
     * Pixels per dp for the activity; with the xhdpi qualifier, 120 dp becomes 240 px.
     */
    private val density get() = activity.resources.displayMetrics.density

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        WorkManagerTestInitHelper.initializeTestWorkManager(activity)
        server = StubAdServer.start(0, false)
        val host = server.baseUrl()
        sdk = OsmosSDK(Config("client", false, host, host, host))
    }

    @After
    fun tearDown() = server.stop()

    private fun media(name: String) = "${server.mediaBaseUrl()}/media/$name"

    /**
     * Takes width before height but passes height first, which is the order AdElement expects.
     */
    private fun element(url: String, w: Int, h: Int, type: String, closeSec: Int?) =
        AdElement(url, h, w, type, closeButtonSec = closeSec)

    /**
     * Defaults to a loadable 64×32 image from the stub server with the banner crt and a 1-second
     * close delay; tests override one field to break one rule at a time.
     */
    private fun image(url: String = media("banner.png"), w: Int = 64, h: Int = 32,
                      crt: String = "osmos_sdk/image/v1/banner", closeSec: Int? = 1) =
        ImageAd(7, "au", 1, "", "", "uclid-1", crt, element(url, w, h, "IMAGE", closeSec), cliUbid = "slot")

    private fun video(url: String) =
        VideoAd(7, "au", 1, "", "", "uclid-2", "osmos_sdk/video/v1/v", element(url, 64, 32, "VIDEO", 3), cliUbid = "slot")

    /**
     * A null ad becomes an empty map. Every banner reports its error codes into errors through a
     * copy of the given params.
     */
    private fun banner(ad: Any?, params: BannerAdOptionalParams = BannerAdOptionalParams()) =
        sdk.bannerAdView().showAd(
            activity, if (ad == null) emptyMap() else mapOf("ad" to ad),
            params.copy(errorCallback = { code, _, _ -> errors += code })
        ) as AdView

    /**
     * Registers a click listener on every interstitial, so clicks collects its clicks.
     */
    private fun interstitial(ad: Any, params: InterstitialAdOptionalParams = InterstitialAdOptionalParams()) =
        (sdk.interstitialAdView().showAd(activity, mapOf("ad" to ad), params) as AdView)
            .apply { setAdClickListener { clicks += it } }

    /**
     * Polls get up to 400 times. Each miss advances the main looper by stepMs of fake time (0 only
     * runs due tasks) and sleeps 10 ms, so images loading on other threads can finish.
     */
    private fun <T> until(stepMs: Long = 0, get: () -> T?): T {
        repeat(400) {
            get()?.let { return it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * Depth-first search returning the first view of class c that passes ok, or null.
     */
    private fun <T : View> View.find(c: Class<T>, ok: (T) -> Boolean = { true }): T? =
        if (c.isInstance(this) && ok(c.cast(this)!!)) c.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(c, ok) } }

    /**
     * ImageButton extends ImageView, so excluding it skips the close button; requiring a drawable
     * waits until the ad image has loaded.
     */
    private fun adImage(root: View) = root.find(ImageView::class.java) { it !is ImageButton && it.drawable != null }

    /**
     * Counts WorkManager requests with this tag in any state, so finished work still counts.
     */
    private fun tracked(tag: String) = WorkManager.getInstance(activity).getWorkInfosByTag(tag).get().size

    /**
     * Only a dialog that is currently showing counts.
     */
    private fun shownDialog(): Dialog = until { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } }

    /**
     * The empty view is a single hidden TextView child.
     */
    private fun isEmptyView(v: AdView) =
        v.childCount == 1 && (v.getChildAt(0) as? TextView)?.visibility == View.GONE

    @Test
    fun bannerImageShowsAtTheRequestedSizeAndReportsLoadImpressionAndClick() {
        val loaded = mutableListOf<String>()
        // Sizes given in the params are in dp.
        val view = banner(image(), BannerAdOptionalParams(width = 120, height = 60))
        view.setViewLoadListener { ad, cliUbid -> loaded += "${ad.uclid}/$cliUbid" }
        view.setAdClickListener { clicks += it }
        activity.setContentView(view)

        val image = until { adImage(view) }
        // 120 dp × density; at xhdpi that is 240 px.
        assertEquals((120 * density).toInt(), image.layoutParams.width)
        assertEquals((60 * density).toInt(), image.layoutParams.height)
        // The load listener fires once the image is shown and receives the ad and its cliUbid.
        assertEquals(listOf("uclid-1/slot"), loaded)
        // Polls with 16 ms of looper time per step until at least one impression request is
        // queued.
        until(16) { tracked("impression_tracking").takeIf { it > 0 } }

        // A click reaches the listener with the ad's uclid and queues exactly one click request.
        image.performClick()
        assertEquals("uclid-1", clicks.single()["uclid"])
        assertEquals(1, tracked("ad_click_tracking"))
        assertEquals(emptyList<String>(), errors)
    }

    @Test
    fun bannerVideoIsAMutedPlayerPreparedWithTheAdUrlAndReleasedOnDetach() {
        val url = media("clip.mp4")
        val view = banner(video(url))
        view.setAdClickListener { clicks += it }
        activity.setContentView(view)

        // Waits for the PlayerView whose player already has a media item set.
        val playerView = until { view.find(PlayerView::class.java) { it.player?.currentMediaItem != null } }
        val player = playerView.player!!
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Volume 0: the banner video starts muted.
        assertEquals(0f, player.volume)
        // The player has left STATE_IDLE, so prepare ran, unless loading the clip has already
        // failed.
        assertTrue(player.playbackState != Player.STATE_IDLE || player.playerError != null)

        playerView.performClick()
        assertEquals("uclid-2", clicks.single()["uclid"])
        assertEquals(1, tracked("ad_click_tracking"))

        // Replacing the content view detaches the banner, and the player is taken off the
        // PlayerView.
        activity.setContentView(View(activity))
        assertNull(playerView.player)
    }

    @Test
    fun interstitialOpensAFixedDialogAlignedWithACloseButtonAfterItsDelay() {
        // Bottom alignment with no coordinates; the close button appears after 1 second.
        interstitial(image(closeSec = 1), InterstitialAdOptionalParams(alignment = Gravity.BOTTOM))
        val dialog = shownDialog()
        assertEquals(Gravity.BOTTOM, dialog.window!!.attributes.gravity)
        // Not cancelable, so back presses and outside touches do not dismiss it.
        assertFalse(shadowOf(dialog).isCancelable)

        val root = dialog.window!!.decorView
        until { adImage(root) }.performClick()
        assertEquals("uclid-1", clicks.single()["uclid"])
        assertEquals(1, tracked("ad_click_tracking"))

        val close = root.find(ImageButton::class.java)!!
        // The close button exists from the start but stays hidden until its delay has passed.
        assertEquals(View.INVISIBLE, close.visibility)
        // Advancing the looper clock by exactly the 1-second delay shows the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.VISIBLE, close.visibility)
        close.performClick()
        assertFalse(dialog.isShowing)
    }

    @Test
    fun closeButtonWaitsThreeSecondsByDefaultAndCoordinatesPlaceThePopup() {
        // A null close delay and explicit coordinates.
        interstitial(image(closeSec = null), InterstitialAdOptionalParams(coordinates = Coordinates(10, 20)))
        val dialog = shownDialog()
        val attrs = dialog.window!!.attributes
        // Coordinates anchor the popup at the top start corner and use the given x and y as
        // offsets.
        assertEquals(listOf(Gravity.TOP or Gravity.START, 10, 20), listOf(attrs.gravity, attrs.x, attrs.y))
        // with no coordinates at all, the requested alignment still applies
        InterstitialAdView(activity, mapOf("ad" to image()), alignment = Gravity.BOTTOM, coordinates = null, config = sdk.config)
        // The constructor shows its own dialog; the identity check picks that one rather than the
        // first.
        assertEquals(Gravity.BOTTOM, until { ShadowDialog.getLatestDialog()?.takeIf { it !== dialog } }.window!!.attributes.gravity)

        val close = dialog.window!!.decorView.find(ImageButton::class.java)!!
        // 2500 ms is not yet enough; another 500 ms reaches the 3-second default.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(View.INVISIBLE, close.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(View.VISIBLE, close.visibility)
    }

    @Test
    fun sizesAreClampedToEightyPercentOfTheScreenAndClampedSizesArePixels() {
        // Limits come from the system display metrics in pixels, at 80% of each side.
        val metrics = Resources.getSystem().displayMetrics
        val maxWidth = (metrics.widthPixels * 0.8f).toInt()
        val maxHeight = (metrics.heightPixels * 0.8f).toInt()
        val view = banner(null)
        // Within the limits, computeLayout keeps the size, leaves coordinates null and reports
        // false.
        assertEquals(LayoutResult(64, 32, null, false), view.computeLayout(32, 64, null))
        // Oversized values clamp to the maxima and report true. x is pulled in to widthPixels −
        // maxWidth − 16, and y is kept. On a 720-px-wide screen that gives maxWidth 576 and x 720
        // − 576 − 16 = 128.
        assertEquals(
            LayoutResult(maxWidth, maxHeight, Coordinates(metrics.widthPixels - maxWidth - 16, 5), true),
            view.computeLayout(99999, 99999, Coordinates(99999, 5))
        )

        // An ad within the limits: its own 64×32 dp size, scaled by density.
        val own = banner(image(w = 64, h = 32)).also { activity.setContentView(it) }
        val ownImage = until { adImage(own) }
        assertEquals((64 * density).toInt() to (32 * density).toInt(), ownImage.layoutParams.run { width to height })

        // An ad too wide for the screen.
        val wide = banner(image(w = 5000, h = 32)).also { activity.setContentView(it) }
        val wideImage = until { adImage(wide) }
        // Once clamped, the size is used as pixels: the width is maxWidth and the height stays 32
        // without density scaling.
        assertEquals(maxWidth to 32, wideImage.layoutParams.run { width to height })
    }

    @Test
    fun onlyPngJpgGifImagesAndKnownVideoTypesPassAndOthersReportTheError() {
        val view = banner(null)
        // Extension checks ignore case and any query string, and accept jpeg as well as jpg.
        listOf("a.png", "b.JPG", "c.jpeg", "d.gif?v=2").forEach {
            assertTrue(it, view.isSupportedImageFormat(image("http://h/$it")))
        }
        assertTrue(view.isSupportedVideoFormat(video("http://h/clip.mp4")))
        assertEquals(emptyList<String>(), errors)

        // Other extensions, or none at all, are rejected, and each rejection reports an error.
        listOf("a.svg", "a.bmp", "noextension").forEach {
            assertFalse(it, view.isSupportedImageFormat(image("http://h/$it")))
        }
        assertFalse(view.isSupportedVideoFormat(video("http://h/clip.avi")))
        // Three image rejections each report ERROR_UNSUPPORTED_IMAGE_FORMAT; the rejected video
        // reports ERROR_UNSUPPORTED_FORMAT.
        assertEquals(List(3) { "ERROR_UNSUPPORTED_IMAGE_FORMAT" } + "ERROR_UNSUPPORTED_FORMAT", errors)
    }

    @Test
    fun emptyMapMissingAdForeignCrtAndSvgShowTheEmptyView() {
        // An empty map shows the empty view right away.
        assertTrue(isEmptyView(banner(null)))
        // A missing ad key, a carousel crt, an image crt of another version, and an SVG image.
        listOf(
            mapOf("other" to 1),
            mapOf("ad" to image(crt = "osmos_sdk/carousel/v1/c")),
            mapOf("ad" to image(crt = "osmos_sdk/image/v2/b")),
            mapOf("ad" to image(url = media("logo.svg")))
        ).forEach { ad ->
            val view = sdk.bannerAdView().showAd(activity, ad, BannerAdOptionalParams(errorCallback = { c, _, _ -> errors += c })) as AdView
            // Children are added asynchronously, so the test waits for the first one before
            // checking it.
            until { view.takeIf { it.childCount > 0 } }
            assertTrue(ad.toString(), isEmptyView(view))
        }
        // Only the SVG case reports an error; the other three fall back to the empty view
        // silently.
        assertEquals(listOf("ERROR_UNSUPPORTED_IMAGE_FORMAT"), errors)

        // An interstitial with a foreign crt.
        val foreign = interstitial(image(crt = "osmos_sdk/carousel/v1/c"))
        until { foreign.takeIf { it.childCount > 0 } }
        assertTrue(isEmptyView(foreign))
        // No dialog is ever shown; the empty view sits in the AdView itself.
        assertNull(ShadowDialog.getLatestDialog())
    }
}
