/*
 * Handles a tap on the mute button as a no-argument function. It flips the view's muted flag, sets
 * the player volume to match, updates the icon, sends a tracking event, and finally calls the
 * view's optional mute callback.
 */
package ads

import android.app.Activity
import com.ai.osmos.models.ads.VideoAd
import com.ai.osmos.models.events.VideoActionType

internal class MuteToggleAction(
    private val adView: InAppPipView,
    private val activity: Activity,
    private val ad: VideoAd,
    private val cliUbid: String
) : Function0<Unit> {
    override fun invoke() {
        // Toggle mute state
        adView.muted = !adView.muted
        // The event follows the new state, so a change from unmuted to muted sends MUTE.
        val event = if (adView.muted) VideoActionType.MUTE else VideoActionType.UNMUTE
        // muted is already flipped here. If the player is released, the icon, tracking event and
        // callback are all skipped.
        try {
            adView.exoPlayer.volume = if (adView.muted) 0f else 1f
        } catch (e: IllegalStateException) {
            adView.reportError("Cannot set volume on released player: ${e.message}", e)
            return
        }
        adView.muteButton.setImageResource(adView.getDrawableResId(activity, if (adView.muted) "mute" else "unmute"))
        // The position is in milliseconds and is divided down to whole seconds, so 12,750 ms is
        // reported as 12.
        val contentTime = adView.exoPlayer.currentPosition
        adView.dispatchTrackEvent(
            (contentTime / 1000).toInt(),
            ad.uclid,
            cliUbid,
            event.actionType
        )
        adView.onMuteToggleClick?.invoke()
    }
}
