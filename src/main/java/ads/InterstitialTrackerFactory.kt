package ads

import android.content.Context
import com.ai.osmos.ads.views.InterstitialAdView
import app.ads.callback.CoroutineEventTracker
import app.ads.callback.WorkManagerTracker

/**
 * Factory for creating a [WorkManagerTracker] dedicated to the interstitial load flow.
 */
class InterstitialTrackerFactory(
    private val context: Context,
    private val adView: InterstitialAdView
) : () -> WorkManagerTracker {

    /**
     * Builds a tracker bound to this factory's context and adView-owned scope/config.
     */
    override operator fun invoke(): WorkManagerTracker =
        CoroutineEventTracker(adView.coroutineScope,adView.config).run {
            // The application context keeps the tracker from holding the view's Activity; the
            // given context is used only when applicationContext is null.
            WorkManagerTracker(context.applicationContext ?: context,this,adView.config)
        }
}
