/*
 * Reports one impression on the first pre-draw pass in which the view is mostly visible, then
 * unregisters itself and its paired attach listener.
 */
package ads.carousel

import ads.widget.isMostlyVisible
import android.view.ViewTreeObserver
import android.widget.ImageView
import com.ai.osmos.models.ads.ImageAd
import kotlin.jvm.internal.Ref

class ImpressionPreDrawListener(
    private val view: ImageView,
    private val renderer: ImageAdLoader,
    private val imageAd: ImageAd,
    private val cliUbid: String,
    private val attachListenerRef: Ref.ObjectRef<AttachStateListener?>,
) : ViewTreeObserver.OnPreDrawListener {

    override fun onPreDraw(): Boolean {
        if (view.isMostlyVisible()) {
            renderer.adTracker.reportImpression(imageAd.uclid, cliUbid)
            view.getViewTreeObserver().removeOnPreDrawListener(this)
            attachListenerRef.element?.let { view.removeOnAttachStateChangeListener(it) }
        }
        // Returning true never cancels drawing, even before the view becomes visible.
        return true
    }
}
