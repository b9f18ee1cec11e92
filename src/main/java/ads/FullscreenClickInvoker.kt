/*
 * Lets the view's optional fullscreen callback be passed where a no-argument function is expected.
 */
package ads

/**
 * Invokes the view's fullscreen-click callback, if one is set.
 */
internal class FullscreenClickInvoker(
    private val adView: InAppPipView
) : Function0<Unit> {
    /**
     * The callback is read at each call, so later reassignments take effect.
     */
    override fun invoke() {
        adView.onFullscreenClick?.invoke()
    }
}
