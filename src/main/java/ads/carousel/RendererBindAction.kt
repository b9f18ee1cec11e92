package ads.carousel

import androidx.media3.exoplayer.ExoPlayer
import com.ai.osmos.models.ads.VideoAd

/**
 * Click handler. mButton is read on each invoke, not at construction.
 */
class RendererBindAction(
    private val renderer: PlayerManager,
    private val ad: VideoAd,
    private val cliUbid: String,
    private val player: ExoPlayer,
) : () -> Unit {
    override fun invoke() {
        renderer.toggleMute(renderer.mButton, ad, cliUbid, player)
    }
}
