package ads.carousel

import android.app.Activity
import androidx.media3.exoplayer.ExoPlayer
import app.error.ErrorType
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.events.VideoActionType

/**
 * Click action that flips the mute state of a picture-in-picture video ad and reports the change.
 */
private class MuteToggleAction2(
    private val activity: Activity,
    private val player: ExoPlayer,
    private val controller: PipAdController,
    private val ad: VideoAd,
    private val cliUbid: String
) : () -> Unit {
    override fun invoke() {
        // The flag flips before the volume call. If the player was released, the flag stays
        // flipped while the icon and tracking are skipped.
        controller.isMuted = !controller.isMuted
        val videoActionType = if (controller.isMuted) VideoActionType.MUTE else VideoActionType.UNMUTE
        try {
            player.volume = if (controller.isMuted) 0f else 1f
        } catch (e: IllegalStateException) {
            controller.reportError("Cannot set volume on released player: ${e.message}", e, ErrorType.ILLEGAL_STATE)
            return
        }
        controller.muteButton.setImageResource(
            controller.getDrawableId(activity, if (controller.isMuted) "mute" else "unmute")
        )
        val currentPosition = player.currentPosition
        // Milliseconds are truncated to whole seconds, e.g. 12750 becomes 12.
        controller.trackEvent(ad.uclid, cliUbid, videoActionType.actionType, (currentPosition/1000).toInt())

    }
}
