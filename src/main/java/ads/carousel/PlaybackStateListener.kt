/*
 * Listens to one video ad's player, reporting progress and errors through the renderer. When
 * playback ends while the view is mostly visible, it reports the final position and duration, then
 * restarts from 0 so the ad loops. On each ready state it shows the mute button and starts a
 * progress-report coroutine, keeping at most one such job per player view in renderer.playerJobs.
 * Player errors are turned into a message and an ErrorType, then passed to renderer.reportError.
 */
package ads.carousel

import ads.widget.isMostlyVisible
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.error.ErrorType
import com.ai.osmos.models.ads.VideoAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlaybackStateListener(
    private val muteButton: ImageButton?,
    private val player: ExoPlayer,
    private val videoView: PlayerView,
    private val renderer: VideoAdManager,
    private val ad: VideoAd,
    private val cliUbid: String
) : Player.Listener {

    override fun onPlaybackStateChanged(state: Int) {
        when (state) {
            Player.STATE_ENDED -> {
                if (videoView.isMostlyVisible()) {
                    // Positions are in milliseconds and are cut down to whole seconds, so 15999 ms
                    // is reported as 15.
                    val currentPos = player.currentPosition
                    val totalDuration = player.duration
                    Log.d("VideoProgress", "Progress: End ")
                    renderer.adTracker.reportVideoProgress(
                        ad.uclid,
                        (currentPos / 1000).toInt(),
                        (totalDuration / 1000).toInt(),
                        cliUbid
                    )
                }
                // Seeking to 0 with playWhenReady set restarts the ad whether or not the end was
                // reported.
                player.seekTo(0)
                player.playWhenReady = true
            }

            Player.STATE_READY -> {
                Log.d("VideoProgress", "Progress: Start")
                muteButton?.visibility = View.VISIBLE
                // The job runs on the main thread, where it can read the player and view.
                val progressLogJob = renderer.coroutineScope.launch(Dispatchers.Main) {
                    ProgressReportJob(ad, player, videoView, renderer, cliUbid).run()
                }
                // STATE_READY fires again after each loop or rebuffer, so the earlier job for this
                // view is cancelled before the new one is stored.
                val existingJob = renderer.playerJobs.remove(videoView)
                existingJob?.cancel()
                renderer.playerJobs[videoView] = progressLogJob
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        // Handle video player errors with detailed error information
        val errorMessage = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED -> {
                "Network connection failed while loading video"
            }
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> {
                "Network connection timeout while loading video"
            }
            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED -> {
                "Video file is corrupted or malformed"
            }
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> {
                "Video manifest is corrupted or malformed"
            }
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED -> {
                "Video decoder initialization failed"
            }
            PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED -> {
                "Audio track initialization failed"
            }
            PlaybackException.ERROR_CODE_DRM_SYSTEM_ERROR -> {
                "DRM system error"
            }
            else -> {
                "Video playback error: ${error.message}"
            }
        }
        // Both network codes map to NETWORK_ERROR and both malformed-content codes to
        // INVALID_VIDEO_URL; a decoder init failure gets its own message but falls to UNKNOWN.
        val errorType = when (error.errorCode) {
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
            PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> ErrorType.NETWORK_ERROR

            PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED,
            PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED -> ErrorType.INVALID_VIDEO_URL

            else -> ErrorType.UNKNOWN
        }
        renderer.reportError(error, errorMessage, errorType)
    }
}
