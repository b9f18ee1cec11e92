/*
 * Robolectric tests of VideoAdManager's mute button, progress reporting, and one-time impression
 * and click tracking. The tracker records each event as a short string in events, so each test
 * asserts on exact sequences. Each test builds its own manager on a MainScope, and release calls
 * safeRelease and cancels that scope after every test.
 */
package ads.carousel

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.ads.callback.AdEventCallback
import com.ai.osmos.R
import com.ai.osmos.models.ads.AdElement
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.utils.error.ErrorCallback
import java.lang.reflect.Proxy
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoAdManagerTest {
    /**
     * JUnit makes a new test instance for each test, so the list starts empty each time.
     */
    private val events = mutableListOf<String>()
    private val tracker = object : AdEventCallback {
        override fun reportImpression(uclid: String, cliUbid: String) { events += "impression $uclid $cliUbid" }
        override fun reportClick(uclid: String, cliUbid: String) { events += "click $uclid $cliUbid" }
        // Stored as action type, seconds and cliUbid, e.g. "unmute 0 c-0", without uclid.
        override fun reportVideoAction(seconds: Int, uclid: String, cliUbid: String, actionType: String) {
            events += "$actionType $seconds $cliUbid"
        }
        override fun reportVideoProgress(uclid: String, viewSec: Int, durationSec: Int, cliUbid: String) {
            events += "progress $viewSec/$durationSec $cliUbid"
        }
        override fun registerErrorCallback(errorCallback: ErrorCallback?) {}
    }
    private val scope = MainScope()
    private val manager = VideoAdManager(scope, tracker)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * The element value is the URI the player must load, which the mute test checks; u1 is the
     * uclid seen in impression and click events.
     */
    private val ad = VideoAd(1, "au", 1, "c", "i", "u1", "osmos_sdk/video/v1/",
        AdElement("http://127.0.0.1:9/ad.mp4", 100, 200, "video"))
    private val looper = shadowOf(Looper.getMainLooper())

    @After
    fun release() {
        manager.safeRelease()
        scope.cancel()
    }

    // The load job prepares the player on an IO thread, then binds it on the main thread.
    private fun playerOf(card: FrameLayout): ExoPlayer {
        // Each card holds the PlayerView as its first child and the mute button as its second.
        val view = card.getChildAt(0) as PlayerView
        // Runs up to 500 rounds of a 10 ms sleep plus a looper idle, about 5 s in all, and then
        // the cast fails if no player was bound.
        repeat(500) { if (view.player == null) { Thread.sleep(10); looper.idle() } }
        return view.player as ExoPlayer
    }

    private fun icon(button: ImageButton) = shadowOf(button.drawable).createdFromResId

    @Test
    fun muteButtonFlipsItsOwnCardsVolumeAndIconAndTracksTheAction() {
        // Two cards from one ad that differ only in cliUbid, so tracked actions show which card
        // was tapped.
        val cards = listOf("c-0", "c-1").map { manager.createInlineAdView(activity, ad, 200, 100, it) }
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            cards.forEach { addView(it) }
        })
        val players = cards.map(::playerOf)
        val buttons = cards.map { it.getChildAt(1) as ImageButton }
        assertEquals(ad.elements.value, players[0].currentMediaItem!!.localConfiguration!!.uri.toString())
        // Both players start at volume 0 and both buttons show the mute icon.
        assertEquals(listOf(0f, 0f), players.map { it.volume })
        assertEquals(listOf(R.drawable.mute, R.drawable.mute), buttons.map(::icon))

        // A tap changes only the tapped card, whichever card was built last.
        buttons[0].performClick()
        assertEquals(listOf(1f, 0f), players.map { it.volume })
        assertEquals(listOf(R.drawable.unmute, R.drawable.mute), buttons.map(::icon))
        buttons[0].performClick()
        assertEquals(listOf(0f, 0f), players.map { it.volume })
        assertEquals(R.drawable.mute, icon(buttons[0]))
        // The filter also matches unmute; each tap is tracked at 0 seconds against c-0 only, in
        // tap order.
        assertEquals(listOf("unmute 0 c-0", "mute 0 c-0"), events.filter { "mute" in it })
    }

    @Test
    fun progressIsReportedEachIntervalWhilePlayingAndStopsOnRelease() {
        var playing = true
        var position = 0L
        // Robolectric has no decoders, so a stand-in player answers the calls progress makes.
        val player = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ExoPlayer::class.java)) { _, m, _ ->
            when (m.name) { "isPlaying" -> playing; "getCurrentPosition" -> position; "getDuration" -> 30_000L; else -> null }
        } as ExoPlayer
        val view = PlayerView(activity)
        activity.setContentView(view, ViewGroup.LayoutParams(200, 100))
        looper.idle()
        val listener = VideoAdManager.createObserver(null, player, view, manager, ad, "c")
        // Each tick sets the reported position, then advances the main looper by one second.
        fun tick(ms: Long) { position = ms; looper.idleFor(Duration.ofSeconds(1)) }

        listener.onPlaybackStateChanged(Player.STATE_READY)
        looper.idle()
        tick(2_000)
        // READY again (the loop restarts) replaces the running job: one report per interval.
        listener.onPlaybackStateChanged(Player.STATE_READY)
        looper.idle()
        tick(3_000)
        tick(5_000)
        // Paused at 8 s; across this tick and the resumed 8 s tick, only one report at 8 s is
        // expected.
        playing = false
        tick(8_000)
        playing = true
        tick(8_000)
        // After the player is released through its view, the 11 s tick adds no report.
        manager.releasePlayer(view)
        tick(11_000)
        assertEquals(listOf("progress 0/30 c", "progress 2/30 c", "progress 5/30 c", "progress 8/30 c"), events)
    }

    @Test
    fun videoImpressionIsTrackedOnceWhenMostlyVisible() {
        var clicked: Map<String, Any?>? = null
        val card = manager.createAdView(activity, ad, true, 200, 100, "c") { clicked = it }
        // Attached while invisible, so pre-draw passes fail the visibility check and no impression
        // is reported.
        card.visibility = View.INVISIBLE
        activity.setContentView(card)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(emptyList<String>(), events)

        card.visibility = View.VISIBLE
        looper.idleFor(Duration.ofMillis(100))
        // Forces another layout and draw after the card becomes visible, so the pre-draw listener
        // runs again.
        card.requestLayout()
        looper.idleFor(Duration.ofMillis(100))
        assertEquals(listOf("impression u1 c"), events)

        // The card's first child takes the click; the tracker logs it and the handler gets a map
        // whose uclid is u1.
        card.getChildAt(0).performClick()
        assertEquals("click u1 c", events.last())
        assertEquals("u1", clicked!!["uclid"])
    }
}
