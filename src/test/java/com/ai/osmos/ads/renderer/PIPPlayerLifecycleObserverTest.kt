/*
 * Checks that PIPPlayerLifecycleObserver ties an ExoPlayer to an activity's lifecycle. It plays
 * while the activity is resumed and pauses when it pauses. On destroy it releases the player and
 * removes itself as an observer.
 */
package com.ai.osmos.ads.renderer

import androidx.core.app.ComponentActivity
import androidx.lifecycle.LifecycleRegistry
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PIPPlayerLifecycleObserverTest {
    @Test
    fun pausesResumesAndReleasesThePlayerWithTheActivity() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val lifecycle = controller.get().lifecycle as LifecycleRegistry
        val player = ExoPlayer.Builder(controller.get()).build()
        // The activity is already resumed, so adding the observer replays the lifecycle up to
        // RESUMED at once, which starts playback.
        lifecycle.addObserver(PIPPlayerLifecycleObserver(player, null))
        assertTrue(player.playWhenReady)
        controller.pause()
        assertFalse(player.playWhenReady)
        controller.resume()
        assertTrue(player.playWhenReady)
        // Destroying the activity must release the player.
        controller.pause().stop().destroy()
        assertTrue(player.isReleased)
        // The observer must also unregister itself.
        assertEquals(0, lifecycle.observerCount)
    }
}
