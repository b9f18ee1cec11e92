package ads

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.models.ads.VideoAd

/**
 * Task that handles the rendering of a Picture-In-Picture ad.
 */
class PipAdDisplayTask(
    private val activity: Activity?,
    private val pipView: PIPAdView,
    private val videoAd: VideoAd,
    private val ubid: String,
    private val width: Int,
    private val height: Int,
    private val layout: LayoutResult
) {
    /**
     * Executes the PiP ad presentation when an activity is available.
     */
    fun execute() {
        // With a null activity the task does nothing: no ad and no empty view is shown.
        activity?.let {
            // isClamped comes from the layout result, while the coordinates come from the view.
            pipView.adCoordinator.show(
                activity = it,
                ad = videoAd,
                cliUbid = ubid,
                width = width,
                height = height,
                coordinates = pipView.coordinates,
                isPixels = layout.isClamped,
                onAdClick = pipView.adClickedListener
            )
        }
    }
}
