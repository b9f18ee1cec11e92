/*
 * Loads a PIP video ad taken from a parameter map into a PIPAdView. After the checks it computes a
 * layout from the view's size (or the 180 by 320 default) and the view's stored coordinates, and
 * writes the resulting coordinates back. It then hands everything to PipAdDisplayTask on the main
 * dispatcher. Each failed check ends in an empty view on the main dispatcher, by one of three
 * routes depending on which check failed or whether anything threw.
 */
package ads

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView
import com.ai.osmos.models.ads.VideoAd
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Initiates PIP ad loading coroutine.
 */
class PipAdLoadTask(
    private val params: Map<String, Any?>,
    private val pipView: PIPAdView,
    private val activity: Activity
) {

    /**
     * Any exception during loading is caught and ends in the empty-view update task on the main
     * dispatcher.
     */
    suspend fun run() {
        try {
            // as? yields null instead of throwing when the value is missing or not a VideoAd.
            val videoAd = params["ad"] as? VideoAd
            // A missing ad, a non-VideoAd value under "ad", or an unsupported video format leads
            // to the empty-view task.
            if (videoAd != null && pipView.isSupportedVideoFormat(videoAd)) {
                // Read only after the format check has passed.
                val cliUbid = pipView.getCliUbid(videoAd)
                val creative = videoAd.crt
                // Only creatives with this prefix are displayed; any other creative shows the
                // empty view.
                if (creative.startsWith("osmos_sdk/video/v1/")) {
                    // With no size set on the view, the reference is 320 high by 180 wide;
                    // pickSize gets 180 and 320 too.
                    val refHeight = pipView.adHeight ?: 320
                    val refWidth = pipView.adWidth ?: 180
                    // Unlike the banner, the view's stored coordinates take part in this layout.
                    val layout =
                        pipView.computeLayout(refHeight, refWidth, pipView.coordinates)
                    // Written back so the view keeps the coordinates chosen by the layout.
                    pipView.coordinates = layout.coordinates
                    val (width, height) = pipView.pickSize(
                        layout.finalWidth,
                        layout.finalHeight,
                        180,
                        320
                    )
                    // The display task builds views, so it runs on the main dispatcher.
                    withContext(Dispatchers.Main) {
                        // Gets the whole layout along with the picked width and height.
                        PipAdDisplayTask(
                            activity,
                            pipView,
                            videoAd,
                            cliUbid,
                            width,
                            height,
                            layout
                        ).execute()
                    }

                } else {
                    // This route calls showEmptyView with the view's own context, while the other
                    // two go through task classes holding the activity.
                    withContext(Dispatchers.Main) { pipView.showEmptyView(pipView.context) }
                }

            } else {
                withContext(Dispatchers.Main) {
                    PipEmptyViewTask(pipView, activity).execute()
                }
            }
        } catch (e: Exception) {
            // Also covers throws from getCliUbid, computeLayout, pickSize and the display task
            // itself.
            withContext(Dispatchers.Main) {
                PipEmptyViewUpdateTask(pipView, activity).execute()
            }
        }

    }


}
