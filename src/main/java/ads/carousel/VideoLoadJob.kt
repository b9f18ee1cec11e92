package ads.carousel

import android.content.Context
import android.widget.ImageButton
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.error.ErrorType
import com.ai.osmos.models.ads.VideoAd
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class VideoLoadJob(
    private val ad: VideoAd,
    private val manager: VideoAdManager,
    private val player: ExoPlayer,
    private val playerView: PlayerView,
    private val context: Context,
    private val cliUbid: String,
    private val muteButton: ImageButton?
) {
    /**
     * Player and view calls must run on the main thread, so setup switches to Dispatchers.Main.
     * Any exception from reading the URL or from setup is logged, not rethrown; cancellation is.
     */
    suspend fun run() {
        try {
            val videoUrl = ad.elements.value
            withContext(Dispatchers.Main) {
                PlayerSetupJob(player, manager, ad, playerView, context, videoUrl, cliUbid, muteButton).run()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            manager.reportError(e, "Error loading video: ${e.message}", ErrorType.TECHNICAL)
        }
    }
}
