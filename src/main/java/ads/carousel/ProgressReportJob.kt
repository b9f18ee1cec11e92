package ads.carousel

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ads.widget.isMostlyVisible
import com.ai.osmos.models.ads.VideoAd
import kotlinx.coroutines.delay

/**
 * Polls the player once a second and reports the playback position to the
 * tracker each time it has advanced by the ad's progress interval while the
 * player is playing and mostly visible.
 */
class ProgressReportJob(
    private val ad: VideoAd,
    private val player: ExoPlayer?,
    private val playerView: PlayerView,
    private val manager: VideoAdManager,
    private val cliUbid: String
) {
    suspend fun run() {
        val videoProgress = ad.elements.videoProgressSec ?: 3
        // Starting one interval below zero makes the first report fire at position 0. With the
        // default of 3 s, reports follow at 0, 3, 6 s.
        var lastReportedProgress = -videoProgress

        // player is never reassigned, so a non-null player keeps this loop running until the
        // coroutine is cancelled.
        while (player != null) {
            if (player.isPlaying && playerView.isMostlyVisible()) {
                val currentPositionSec = (player.currentPosition / 1000).toInt()
                if (currentPositionSec >= (lastReportedProgress + videoProgress)) {
                    lastReportedProgress = currentPositionSec
                    manager.adTracker.reportVideoProgress(
                        uclid = ad.uclid,
                        viewSec = currentPositionSec,
                        durationSec = (player.duration / 1000).toInt(),
                        cliUbid = cliUbid
                    )
                }
            }
            delay(1000)
        }
    }
}
