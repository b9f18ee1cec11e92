/*
 * Per-card click action that forwards to VideoAdManager.toggleMute with its own button, ad, client
 * ubid and player.
 */
package ads.carousel

import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.ads.VideoAd

/**
 * Click handler. button is this card's own mute button, set once the button exists.
 */
class InlineMuteToggleAction(
    private val adManager: VideoAdManager,
    private val videoAd: VideoAd,
    private val cliUbid: String,
    private val player: ExoPlayer,
) : () -> Unit {
    /**
     * Calling invoke before this is assigned throws.
     */
    lateinit var button: ImageButton

    override fun invoke() {
        adManager.toggleMute(button, videoAd, cliUbid, player)
    }
}
