/*
 * Stops impression tracking when the image view is detached from the window. It removes the
 * pre-draw listener held in the shared reference, then unregisters itself.
 */
package ads.carousel

import android.view.View
import android.widget.ImageView
import kotlin.jvm.internal.Ref

class AttachStateListener(
    private val preDrawListenerRef: Ref.ObjectRef<ImpressionPreDrawListener?>,
    private val view: ImageView,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
    }

    override fun onViewDetachedFromWindow(v: View) {
        preDrawListenerRef.element?.let { view.getViewTreeObserver().removeOnPreDrawListener(it) }
        view.removeOnAttachStateChangeListener(this)
    }
}
