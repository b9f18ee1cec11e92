package ads

import android.content.Context
import com.ai.osmos.ads.views.MultiAdCarouselView
import app.ads.callback.CoroutineEventTracker
import app.ads.callback.WorkManagerTracker

/**
 * Factory for creating a [WorkManagerTracker] dedicated to the carousel load flow.
 */
class MultiAdCarouselTrackerFactory(
    private val context: Context,
    private val carouselView: MultiAdCarouselView
) : () -> WorkManagerTracker {

    /**
     * Builds a tracker bound to this factory's context and carouselView-owned scope/config.
     */
    override operator fun invoke(): WorkManagerTracker =
        CoroutineEventTracker(carouselView.coroutineScope,carouselView.config).run {
            // The application context keeps the tracker from holding the view's Activity; the
            // given context is used only when applicationContext is null.
            WorkManagerTracker(context.applicationContext ?: context,this,carouselView.config)
        }
}
