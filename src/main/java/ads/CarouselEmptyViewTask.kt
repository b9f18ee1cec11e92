/*
 * Wraps one call that asks the carousel view to show its empty view.
 */
package ads

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView

class CarouselEmptyViewTask(
    private val carouselView: MultiAdCarouselView,
    private val context: Context
) {
    fun execute() {
        carouselView.showEmptyView(context)
    }
}
