/*
 * Shows a carousel of several ads as an Android view. Construction passes an optional error
 * callback to the view, its event tracker and the carousel controller's image loader and player
 * controller, then either starts loading from the ad data or shows the empty view. Loading clears
 * existing children and runs MultiAdCarouselLoadTask on the IO dispatcher. Detaching from the
 * window releases the player and drops the callbacks.
 */
package com.ai.osmos.ads.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import ads.AdView
import ads.MultiAdCarouselLoadTask
import ads.carousel.CarouselController
import ads.MultiAdCarouselTrackerFactory
import app.ads.callback.AdEventCallback
import com.ai.osmos.core.Config
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class MultiAdCarouselView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    width: Int? = null,
    height: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    internal val config: Config
) : AdView(context, attrs , config) {

    /**
     * Built on first use, which happens when adCoordinator below is constructed, so the factory
     * receives this view before construction has finished.
     */
    private val persistentAdTracker: AdEventCallback by lazy(MultiAdCarouselTrackerFactory(context, this))

    internal val adWidth: Int? = width
    internal val adHeight: Int? = height

    internal val adCoordinator = CarouselController(
        coroutineScope,
        persistentAdTracker
    )

    /**
     * Runs after adCoordinator is initialized, since Kotlin runs property initializers and init
     * blocks in declaration order.
     */
    init {
        errorCallback?.let {
            setErrorCallback(it)
            persistentAdTracker.registerErrorCallback(it)
            adCoordinator.imageLoader.errorCallback = it
            adCoordinator.playerController.errorCallback = it
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }

    }

    /**
     * Carousel loading ignores this overload; the init block calls the Context one.
     */
    override fun loadAd(adData: Map<String, Any>, activity: Activity?) {
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        removeAllViews()
        coroutineScope.launch(Dispatchers.IO) {
            MultiAdCarouselLoadTask(this@MultiAdCarouselView, adData, context)()
        }
    }

    override fun onDetachedFromWindow() {
        adCoordinator.playerController.safeRelease()
        adCoordinator.imageLoader.errorCallback = null
        persistentAdTracker.registerErrorCallback(null)
        clearErrorCallback()
        super.onDetachedFromWindow()
    }

    override val view: View
        get() = this

}
