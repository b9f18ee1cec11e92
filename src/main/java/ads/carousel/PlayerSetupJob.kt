package ads.carousel

import android.content.Context
import android.widget.ImageButton
import androidx.lifecycle.LifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.error.ErrorType
import com.ai.osmos.ads.renderer.VideoPlayerLifecycleObserver
import com.ai.osmos.models.ads.VideoAd

/**
 * Configures a freshly created [ExoPlayer] on the main thread: loads the
 * media item, attaches the playback listener, applies the stored mute state,
 * binds the player to its [PlayerView] and starts playback.
 *
 * @param player     The fully constructed [ExoPlayer] instance.
 * @param manager    The [VideoAdManager] that owns the player maps.
 * @param ad         The [VideoAd] to load.
 * @param playerView The [PlayerView] that hosts this player.
 * @param context    The screen/host [Context]; used for lifecycle observation.
 * @param videoUrl   The URI string of the video to play.
 * @param cliUbid    The cli_ubid the card is tracked under, forwarded to the playback listener.
 * @param muteButton The mute-toggle [ImageButton] for this card.
 */
class PlayerSetupJob(
    private val player:      ExoPlayer,
    private val manager:     VideoAdManager,
    private val ad:          VideoAd,
    private val playerView:  PlayerView,
    private val context:     Context,
    private val videoUrl:    String,
    private val cliUbid:     String,
    private val muteButton:  ImageButton?
) {
    fun run() {
        player.setMediaItem(MediaItem.Builder().setUri(videoUrl).build())
        player.prepare()

        player.addListener(VideoAdManager.createObserver(muteButton,player, playerView, manager, ad, cliUbid))

        // A player with no stored mute state starts unmuted.
        val isMuted = manager.muteStates[player] ?: false

        val volume=if (isMuted) 0f else 1f
        // Volume is applied before playback is started, so the stored mute state holds from the
        // start. A released player throws IllegalStateException here; that is logged and the
        // remaining setup still runs.
        try {
            player.volume = volume
        } catch (e: IllegalStateException) {
            manager.reportError(
                e,
                "Cannot set initial volume on released player: ${e.message}",
                ErrorType.TECHNICAL
            )
        }

        manager.playerMap[playerView] = player
        playerView.player = player
        player.playWhenReady = true

        // Lifecycle tracking needs a LifecycleOwner context. With any other context no observer is
        // added, and observers gets no entry for this player.
        if (context is LifecycleOwner) {
            val observer = VideoPlayerLifecycleObserver(player, manager.errorCallback)
            context.lifecycle.addObserver(observer)
            manager.observers[player] = observer
        }
    }
}
