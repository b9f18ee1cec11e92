/*
 * Builds a WorkManagerTracker for a carousel view around a CoroutineEventTracker on the view's
 * coroutine scope, both sharing the view's config.
 */
package ads

import android.content.Context
import app.ads.callback.CoroutineEventTracker
import app.ads.callback.WorkManagerTracker
import com.ai.osmos.ads.views.CarouselAdView

/**
 * Each call builds a new tracker pair; nothing is kept between calls.
 */
class CarouselTrackerFactory(
    private val context: Context,
    private val adView: CarouselAdView
) : Function0<WorkManagerTracker> {
    /**
     * Uses the application context when available, falling back to the given context if it is
     * null.
     */
    override fun invoke(): WorkManagerTracker {
        val appContext = context.applicationContext ?: context

        val eventTracker = CoroutineEventTracker(adView.coroutineScope, adView.config)

        return WorkManagerTracker(appContext, eventTracker, adView.config)
    }
}
