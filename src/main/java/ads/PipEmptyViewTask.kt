package ads

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView

/**
 * Task that triggers the display of the PiP view's empty view.
 */
class PipEmptyViewTask(
    private val pipView: PIPAdView,
    private val activity: Activity
) {
    /**
     * Shows the empty view.
     */
    fun execute() {
        // Requires a non-null Activity, unlike PipAdDisplayTask.
        pipView.showEmptyView(activity)
    }
}
