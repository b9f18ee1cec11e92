/*
 * Robolectric tests that drive the SDK's picture-in-picture video ad inside a real activity's
 * decor view, covering layout, playback, taps and drags, mute and fullscreen toggling, replacement
 * by a second ad, placement, and the error paths. Each test builds an OsmosSDK and calls
 * pipAdView().showAd, then pumps the main looper with idleUntil until the floating FrameLayout
 * turns up as a new decor child. Tracking is checked through the test WorkManager that setUp
 * installs: queued work is counted by tag, and the action_type input of video-action work is read
 * back from the work database. Touches are synthesized as MotionEvent sequences, and expected
 * sizes are converted from dp with the screen density.
 */
package com.ai.osmos.ads.views

import android.app.Activity
import android.content.res.Resources
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.app.ComponentActivity
import androidx.core.view.children
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.WorkManagerTestInitHelper
import ads.widget.adToMap
import com.ai.osmos.ads.views.managers.PIPAdOptionalParams
import com.ai.osmos.core.Config
import com.ai.osmos.core.OsmosSDK
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.VideoAd
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID
import org.robolectric.annotation.Config as RoboConfig

/**
 * The qualifiers fix a 400 x 700 dp screen at xhdpi, where Android's density is 2, so the dp
 * conversion below doubles values and the expected pixel sizes stay the same on any host.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w400dp-h700dp-xhdpi")
class PIPAdViewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new test instance for each test method, so every test gets its own resumed
     * activity, decor view and SDK; setup() runs create, start and resume so that the window and
     * decor exist.
     */
    private val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    private val activity = controller.get()
    private val decor = activity.window.decorView as ViewGroup
    /**
     * Tracking is only observed here as queued WorkManager work, never as sent requests.
     */
    private val sdk = OsmosSDK(Config("client-1", false, "", "", "https://events.test"))
    /**
     * Tests only check that this URI becomes the player's current media item, not that anything
     * plays from it.
     */
    private val url = "http://127.0.0.1:9/media/clip.mp4"

    /**
     * The defaults give the pip crt and an .mp4 URL; the error test changes crt or the file
     * extension to reach the unsupported-format path.
     */
    private fun videoAd(crt: String = "osmos_sdk/video/v1/pip", url: String = this.url) = VideoAd(
        7, "au-1", 1, "", "", "uclid-1", crt, AdElement(url, 320, 180, "video"), cliUbid = "ubid-1"
    )

    @Before
    fun setUp() {
        // WorkManager is replaced with the test implementation before each test, so work the SDK
        // enqueues is written to its database and can be queried by tag straight after a click.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
    }

    /**
     * Waits for work the SDK finishes asynchronously: up to 200 rounds of draining the main
     * looper, returning as soon as done() holds.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The sleep gives other threads time to post to the main looper; 200 rounds add up to
            // about 2 seconds of sleeping.
            Thread.sleep(10)
        }
        // If done() still fails after the last round, the test fails with "timed out".
        assertTrue("timed out", done())
    }

    /** Shows a PIP through the SDK and returns the floating view it adds to the decor view. */
    private fun show(
        params: PIPAdOptionalParams = PIPAdOptionalParams(),
        onClick: (Map<String, Any?>) -> Unit = {}
    ): FrameLayout {
        // Assumes the SDK appends exactly one view to the decor, so the new PIP ends up at index
        // `before`; the click listener is set before the looper is idled.
        val before = decor.childCount
        (sdk.pipAdView().showAd(activity, mapOf("ad" to videoAd()), params) as PIPAdView).setAdClickListener(onClick)
        idleUntil { decor.childCount > before }
        return decor.getChildAt(before) as FrameLayout
    }

    private fun playerView(pip: ViewGroup) = pip.children.filterIsInstance<PlayerView>().single()

    /**
     * Counts all work carrying the tag, whatever its state.
     */
    private fun tagged(tag: String) = WorkManager.getInstance(app).getWorkInfosByTag(tag).get().size

    /**
     * Because single() evaluates its predicate on every element, one lastAction call marks every
     * current id as seen and fails unless exactly one id is new. Each action must therefore be
     * read before the next one is queued, and an unexpected extra video action makes the next read
     * fail.
     */
    private val seenActions = mutableSetOf<UUID>()

    /** The action_type of the one video action queued since the last call. */
    private fun lastAction() = WorkManager.getInstance(app).getWorkInfosByTag("video_action_tracking").get()
        .single { seenActions.add(it.id) }.id.toString()
        .let { WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(it)!!.input.getString("action_type") }

    /**
     * Robolectric's shadow records which resource a drawable was created from, so icons are
     * compared by resource id rather than by pixels.
     */
    private fun icon(button: ImageButton) = shadowOf(button.drawable).createdFromResId

    /**
     * getIdentifier gives 0 for a name the package does not define.
     */
    private fun drawable(name: String) = activity.resources.getIdentifier(name, "drawable", activity.packageName)

    /** A touch sequence on the view: down at the first point, moves, up at the last. */
    private fun touch(v: View, vararg points: Pair<Float, Float>) = points.forEachIndexed { i, (x, y) ->
        val action = when (i) {
            // Order matters: with a single point, lastIndex is also 0 and this branch wins, so
            // only a DOWN is sent.
            0 -> MotionEvent.ACTION_DOWN
            points.lastIndex -> MotionEvent.ACTION_UP
            else -> MotionEvent.ACTION_MOVE
        }
        // Down time and event time are both 0, and x and y are view-local because the event goes
        // straight to the view.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
    }

    /**
     * At xhdpi, 180.dp is 360 pixels.
     */
    private val Int.dp get() = (this * activity.resources.displayMetrics.density).toInt()

    /**
     * Walks one PIP through its whole life: default size and dock, muted playback, tap versus
     * drag, muting inside and outside fullscreen, and close.
     */
    @Test
    fun showsClicksMutesGoesFullscreenAndCloses() {
        var clicked: Map<String, Any?>? = null
        val pip = show { clicked = it }
        val params = pip.layoutParams as FrameLayout.LayoutParams
        // With no size given, a 180 x 320 dp portrait box is expected.
        assertEquals(180.dp to 320.dp, params.width to params.height)
        assertEquals(Gravity.END or Gravity.BOTTOM, params.gravity)

        val playerView = playerView(pip)
        // The player is attached asynchronously, so the test waits for it before casting.
        idleUntil { playerView.player != null }
        val player = playerView.player as ExoPlayer
        assertEquals(url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        // Playback starts muted.
        assertEquals(0f, player.volume)
        // The destructuring depends on the children order close, mute, fullscreen.
        val (close, mute, fullscreen) = pip.children.filterIsInstance<ImageButton>().toList()
        assertEquals(drawable("mute"), icon(mute))
        assertEquals(drawable("fullscreen"), icon(fullscreen))

        // a tap clicks; a drag moves the view, kept inside its parent, and does not click
        touch(pip, 100f to 100f, 105f to 104f)
        // A 5 by 4 pixel move between down and up still counts as a tap, and the listener gets the
        // ad's map form. One click-tracking job is expected to be queued.
        assertEquals(videoAd().adToMap(), clicked)
        assertEquals(1, tagged("ad_click_tracking"))
        clicked = null
        // The MOVE and the UP both land far outside the decor, so the final position shows the
        // clamp.
        touch(pip, 100f to 100f, 5000f to 5000f, 5000f to 5000f)
        assertNull(clicked)
        // The clamp leaves the PIP flush with the decor's bottom-right corner: x is decor.width
        // minus pip.width.
        assertEquals((decor.width - pip.width).toFloat() to (decor.height - pip.height).toFloat(), pip.x to pip.y)
        // Rules out the clamp check passing against a view that was never measured.
        assertTrue(pip.width > 0)

        // muting before fullscreen was ever opened
        mute.performClick()
        // The first press turns sound on: volume 1, the "unmute" icon and an "unmute" action.
        assertEquals(1f, player.volume)
        assertEquals(drawable("unmute"), icon(mute))
        assertEquals("unmute", lastAction())

        // muting in fullscreen, then leaving by either exit: the PIP's next tap unmutes, and the
        // sound, its icon and the tracked action agree
        lateinit var container: FrameLayout
        // Button 2 of the fullscreen container is the exit icon (checked below), and button 0 is
        // the other exit tried. Each round starts unmuted, the state the previous round leaves.
        listOf(2, 0).forEach { exit ->
            fullscreen.performClick()
            // The fullscreen container is the decor's last child.
            container = decor.getChildAt(decor.childCount - 1) as FrameLayout
            // The same PlayerView is moved into the container rather than rebuilt, and the PIP is
            // hidden meanwhile.
            assertSame(container, playerView.parent)
            assertEquals(View.GONE, pip.visibility)
            val buttons = container.children.filterIsInstance<ImageButton>().toList()
            assertEquals(drawable("exit_fullscreen"), icon(buttons[2]))
            buttons[1].performClick()
            // Muting in fullscreen gives volume 0, the "mute" icon and a "mute" action, all at
            // once.
            assertEquals(listOf(0f, drawable("mute"), "mute"), listOf(player.volume, icon(buttons[1]), lastAction()))
            // Either exit moves the player back into the PIP.
            buttons[exit].performClick()
            assertSame(pip, playerView.parent)
            assertEquals(View.VISIBLE, pip.visibility)
            // The container is hidden but stays attached; only close removes it.
            assertEquals(View.GONE, container.visibility)
            assertEquals(listOf(0f, drawable("mute")), listOf(player.volume, icon(mute)))
            // The PIP's own mute button has picked up the fullscreen mute, so its next press turns
            // sound back on.
            mute.performClick()
            assertEquals(listOf(1f, drawable("unmute"), "unmute"), listOf(player.volume, icon(mute), lastAction()))
        }

        // Close removes both the PIP and the last round's container and releases the player.
        close.performClick()
        assertNull(pip.parent)
        assertNull(container.parent)
        assertTrue(player.isReleased)
    }

    /**
     * Calling loadAd again on the same view is expected to remove the first PIP and its open
     * fullscreen container, leaving one new PIP.
     */
    @Test
    fun aSecondAdReplacesTheFirstPipAndItsFullscreenView() {
        val before = decor.childCount
        val view = sdk.pipAdView().showAd(activity, mapOf("ad" to videoAd()), PIPAdOptionalParams()) as PIPAdView
        idleUntil { decor.childCount > before }
        val first = decor.getChildAt(before) as FrameLayout
        // The last button is fullscreen, by the order close, mute, fullscreen.
        first.children.filterIsInstance<ImageButton>().last().performClick()
        val fullscreen = decor.getChildAt(decor.childCount - 1)
        // The cast matches loadAd's nullable Activity parameter.
        view.loadAd(mapOf("ad" to videoAd()), activity as Activity?)
        idleUntil { first.parent == null }
        assertNull(fullscreen.parent)
        // Only the new PIP remains as an extra decor child.
        assertEquals(before + 1, decor.childCount)
    }

    /**
     * Coordinates are taken as pixels from the top-start corner and clamped to the screen; a zero
     * or missing coordinate falls back to the default dock.
     */
    @Test
    fun placementKeepsGivenCoordinatesOnScreenAndDocksWhenOneIsZero() {
        // Limits are computed from the system display metrics, which the qualifiers set.
        val screen = Resources.getSystem().displayMetrics
        fun placed(c: Coordinates?) = show(PIPAdOptionalParams(coordinates = c)).let {
            (it.layoutParams as FrameLayout.LayoutParams).gravity to (it.translationX.toInt() to it.translationY.toInt())
        }
        val topStart = Gravity.START or Gravity.TOP
        val dock = Gravity.END or Gravity.BOTTOM
        assertEquals(topStart to (20 to 30), placed(Coordinates(20, 30)))
        // past the edge: the screen less the requested size (180 x 320) and a margin
        val maxX = screen.widthPixels - 180 - 16
        val maxY = screen.heightPixels - 320 - 34
        assertEquals(topStart to (maxX to maxY), placed(Coordinates(5000, 5000)))
        // One zero coordinate is enough to drop both values and dock end-bottom with no
        // translation.
        assertEquals(dock to (0 to 0), placed(Coordinates(0, 300)))
        assertEquals(dock to (0 to 0), placed(Coordinates(300, 0)))
        assertEquals(dock to (0 to 0), placed(null))
        // wider than 80 % of the screen: cut to that width, taken as pixels
        val wide = show(PIPAdOptionalParams(width = 5000)).layoutParams
        // For an 800-pixel-wide screen this gives 640.
        assertEquals((screen.widthPixels * 0.8f).toInt(), wide.width)
    }

    /**
     * Three bad inputs: no "ad" key, an image crt and an .avi URL. None may add a view to the
     * decor.
     */
    @Test
    fun aMissingAdAWrongCrtOrAnUnsupportedFormatShowsTheEmptyView() {
        val errors = mutableListOf<String>()
        val before = decor.childCount
        listOf(
            mapOf("banner" to videoAd()),
            mapOf("ad" to videoAd(crt = "osmos_sdk/image/v1/pip")),
            mapOf("ad" to videoAd(url = "http://127.0.0.1:9/media/clip.avi"))
        ).forEach { ad ->
            val params = PIPAdOptionalParams(errorCallback = { code, _, _ -> errors += code })
            // The callback collects error codes from every case.
            val view = sdk.pipAdView().showAd(activity, ad, params) as PIPAdView
            // The returned view is never attached; it is expected to hold a single child, the
            // empty view.
            idleUntil { view.childCount == 1 }
            assertEquals(View.GONE, view.getChildAt(0).visibility)
        }
        // No decor child was added in any of the three cases.
        assertEquals(before, decor.childCount)
        // The isNotEmpty guard is needed because all() is true on an empty list. Not every case
        // has to report, but every reported code must be the unsupported-format one.
        assertTrue(errors.isNotEmpty() && errors.all { it == "ERROR_UNSUPPORTED_FORMAT" })
    }
}
