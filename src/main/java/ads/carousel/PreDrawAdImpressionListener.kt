/*
 * Checks visibility on every pre-draw pass until one succeeds, then reports the ad's uclid with
 * the given cliUbid through the manager's tracker and unregisters itself.
 */
package ads.carousel

import ads.widget.isMostlyVisible
import android.view.ViewTreeObserver
import androidx.media3.ui.PlayerView
import com.ai.osmos.models.ads.VideoAd

/**
 * Reports one impression, once the video view first draws while mostly visible.
 */
class PreDrawAdImpressionListener(
    private val view: PlayerView,
    private val manager: VideoAdManager,
    private val videoAd: VideoAd,
    private val cliUbid: String,
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        // Below the isMostlyVisible threshold nothing is reported, and the listener stays
        // registered for the next pass.
        if (view.isMostlyVisible()) {
            manager.adTracker.reportImpression(videoAd.uclid, cliUbid)
            // Removing the listener means a later draw cannot report a second impression.
            view.viewTreeObserver.removeOnPreDrawListener(this)
        }
        // Always true, so the pending draw goes ahead whether or not it was tracked.
        return true
    }
}
