/*
 * Acts only on detachment, pausing whatever player the PlayerView holds at that moment; a view
 * without a player is passed over by the safe call.
 */
package ads.carousel

import android.view.View
import androidx.media3.ui.PlayerView

/**
 * Pauses the card's player when its view leaves the window.
 */
class PlayerAttachListener(
    private val controller: CarouselController,
    private val playerView: PlayerView
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
        playerView.player?.pause()
    }
}
