/*
 * Produces a fresh WorkManagerTracker for a PIP view, each one wrapping a new
 * CoroutineEventTracker on the view's scope.
 */
package ads

import android.app.Activity
import android.content.Context
import com.ai.osmos.ads.views.PIPAdView
import app.ads.callback.CoroutineEventTracker
import app.ads.callback.WorkManagerTracker

/**
 * Creates the event tracker for a PIP ad view, preferring the application context.
 */
class PipTrackerFactory(private val activity: Activity, private val pipView: PIPAdView) :
    () -> WorkManagerTracker {
    /**
     * Builds a new tracker on each call; both branches use the view's coroutine scope and config
     * and differ only in context.
     */
    override fun invoke(): WorkManagerTracker {
        // Prefers the application context over the activity, falling back to the activity.
        return if (activity.applicationContext != null) {
            // applicationContext is read again here; this branch runs only when the first read was
            // non-null.
            WorkManagerTracker(
                context = activity.applicationContext,
                delegate = CoroutineEventTracker(
                    pipView.coroutineScope,
                    pipView.config
                ),
                config = pipView.config
            )
        } else {
            // Reached only when applicationContext is null, so the tracker holds the activity
            // itself.
            WorkManagerTracker(
                context = activity,
                delegate = CoroutineEventTracker(
                    pipView.coroutineScope,
                    pipView.config
                ),
                config = pipView.config
            )
        }
    }

}
