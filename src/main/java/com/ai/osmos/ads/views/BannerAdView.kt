/*
 * Hosts a banner ad as an AdView subclass. Construction hands an optional error callback to the
 * base view, the tracker and both loaders, then either starts loading the supplied ad map or shows
 * the empty view. Loading runs BannerAdLoader on an IO coroutine with this view as its target.
 * Detaching from the window releases the renderer and clears every callback that construction set
 * up.
 */
package com.ai.osmos.ads.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.View
import ads.AdView
import ads.BannerAdLoader
import ads.EmptyViewLoadListener
import ads.carousel.ImageAdLoader
import ads.carousel.VideoAdManager
import app.ads.callback.WorkManagerTracker
import com.ai.osmos.core.Config
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class BannerAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    width: Int? = null,
    height: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: Config
) : AdView(context, attrs, config ) {

    /**
     * Returns this instance, so the base class treats this view itself as the ad's visible view.
     */
    override val view: View
        get() = this
    internal val adWidth: Int? = width
    internal val adHeight: Int? = height

    /**
     * Both loaders share the base class's coroutine scope and tracker. They must stay above init,
     * because property initializers run in declaration order and init reads them to attach the
     * error callback.
     */
    internal val viewLoader = ImageAdLoader(coroutineScope, adTracker)
    internal val bannerRenderer = VideoAdManager(coroutineScope, adTracker)

    init {
        // A null callback registers nothing. The safe cast skips the tracker when it is not a
        // WorkManagerTracker.
        errorCallback?.let {
            super.setErrorCallback(it) // Propagate to AdView
            (adTracker as? WorkManagerTracker)?.registerErrorCallback(it) // Sync with tracker
            bannerRenderer.errorCallback = it
            viewLoader.errorCallback = it
        }

        // An empty map never reaches the loader; the empty view is shown instead.
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // The loader runs on the IO dispatcher, off the main thread.
        coroutineScope.launch(Dispatchers.IO) {
            BannerAdLoader(adData, this@BannerAdView, context).load()
        }
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity?) {

    }

    public final override fun onDetachedFromWindow() {
        // The renderer is released before its callbacks are cleared. final keeps subclasses from
        // replacing this cleanup.
        bannerRenderer.safeRelease()

        // Clear ImageAdLoader listeners explicitly
        viewLoader.setImpressionListener(EmptyViewLoadListener.EMPTY)
        viewLoader.impressionListener = null
        Log.d("ImageLoader", "View load listener cleared")

        // Clear renderer and tracker error callbacks
        bannerRenderer.errorCallback = null
        viewLoader.errorCallback = null
        (adTracker as? WorkManagerTracker)?.registerErrorCallback(null)
        super.clearErrorCallback()

        // Called last, since Android requires this override to call super.
        super.onDetachedFromWindow()
    }

}
