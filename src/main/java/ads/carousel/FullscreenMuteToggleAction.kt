/*
 * Flips the mute flag kept on a PipAdController and applies it in order: player volume, mute
 * button icon, then a video-action report with the playback position in seconds. A volume failure
 * on a released player goes to the controller's error callback and stops the rest.
 */
package ads.carousel

import android.app.Activity
import androidx.media3.exoplayer.ExoPlayer
import app.error.ErrorType
import app.error.SdkException
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.events.VideoActionType

/**
 * Click action that flips the mute state of a picture-in-picture video ad and reports the change.
 */
internal class FullscreenMuteToggleAction(
    private val activity: Activity,
    private val player: ExoPlayer,
    private val controller: PipAdController,
    private val ad: VideoAd,
    private val cliUbid: String
) : () -> Unit {
    /**
     * The muted flag lives on the controller, so every action sharing that controller sees the
     * same state.
     */
    override fun invoke() {
        // The flag flips before the volume call. If the player was released, the flag stays
        // flipped while the icon and tracking are skipped.
        controller.muted = !controller.muted
        // Chosen from the new state, so a click that mutes reports MUTE.
        val videoActionType = if (controller.muted) VideoActionType.MUTE else VideoActionType.UNMUTE
        try {
            player.volume = if (controller.muted) 0f else 1f
        } catch (e: IllegalStateException) {
            val error = SdkException(e, "Cannot set volume on released player: ${e.message}", ErrorType.ILLEGAL_STATE)
            controller.errorCallback?.onError(error.errorCode, error.errorMessage, error)
            return
        }
        // The icon is looked up by drawable name in the activity's package on every click.
        controller.muteButton.setImageResource(
            activity.resources.getIdentifier(if (controller.muted) "mute" else "unmute", "drawable", activity.packageName)
        )
        val currentPosition = player.currentPosition
        // Milliseconds are truncated to whole seconds, e.g. 12750 becomes 12.
        controller.adTracker.reportVideoAction((currentPosition/1000).toInt(), ad.uclid, cliUbid, videoActionType.actionType)

    }
}
