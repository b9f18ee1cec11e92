package ads

import android.app.Activity
import com.ai.osmos.ads.views.PIPAdView

/**
 * Task that updates the UI to show the PiP view's empty view.
 */
class PipEmptyViewUpdateTask(
    private val pipView: PIPAdView,
    private val activity: Activity
) {
    /**
     * Executes the empty view update by showing the predefined empty view.
     */
    fun execute() {
        // Makes the same call as PipEmptyViewTask.execute.
        pipView.showEmptyView(activity)
    }
}
