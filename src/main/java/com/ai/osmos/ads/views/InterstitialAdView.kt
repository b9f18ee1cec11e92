/*
 * Hosts an interstitial ad with an optional alignment, defaulting to Gravity.CENTER, and mutable
 * coordinates, defaulting to (0, 0). Construction passes an optional error callback to the base
 * view, the lazily created tracker, InterstitialPopup and its image and video renderers. It then
 * loads the ad map or shows the empty view. Loading invokes InterstitialLoadTask on an IO
 * coroutine with this view as its target. Detaching calls cleanup on the popup and clears every
 * callback registered at construction.
 */
package com.ai.osmos.ads.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import ads.AdView
import ads.InterstitialLoadTask
import ads.InterstitialTrackerFactory
import app.ads.callback.AdEventCallback
import ads.carousel.InterstitialPopup
import com.ai.osmos.core.Config
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class InterstitialAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    width: Int? = null,
    height: Int? = null,
    internal val alignment: Int? = Gravity.CENTER,
    internal var coordinates: Coordinates? = Coordinates(0, 0),
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: Config
) : AdView(context, attrs, config) {

    /**
     * Returns this instance as the ad's visible view for the base class.
     */
    override val view: View
        get() = this
    internal val config: Config = config
    internal val adWidth: Int? = width
    internal val adHeight: Int? = height

    // Tracker is created on first use
    private val persistentAdTracker: AdEventCallback by lazy(InterstitialTrackerFactory(context, this))

    /**
     * Its initializer reads persistentAdTracker, which forces the lazy tracker to be built during
     * construction. It must stay above init, which sets its callbacks.
     */
    internal val interstitialController = InterstitialPopup(coroutineScope, persistentAdTracker)

    init {
        errorCallback?.let {
            super.setErrorCallback(it)
            persistentAdTracker.registerErrorCallback(it)
            interstitialController.errorCallback = it
            interstitialController.imageRenderer.errorCallback = it
            interstitialController.videoRenderer.errorCallback = it
        }

        // loadAd is declared further down, but as a member function it can be called here. An
        // empty map skips loading entirely.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }

    /**
     * Cleanup runs before the callbacks are nulled, and super is called last, as Android's View
     * requires. final stops subclasses from skipping this cleanup.
     */
    public final override fun onDetachedFromWindow() {
        interstitialController.cleanup()
        interstitialController.errorCallback = null
        interstitialController.imageRenderer.errorCallback = null
        interstitialController.videoRenderer.errorCallback = null
        persistentAdTracker.registerErrorCallback(null)
        super.clearErrorCallback()
        super.onDetachedFromWindow()
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        coroutineScope.launch(Dispatchers.IO) {
            // InterstitialLoadTask is called like a function, so its invoke operator performs the
            // load on the IO dispatcher.
            InterstitialLoadTask(adData, this@InterstitialAdView, context)()
        }
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity?) {

    }

}
