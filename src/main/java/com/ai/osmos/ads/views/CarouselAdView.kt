/*
 * Hosts a carousel ad. Construction sends an optional error callback to the base view, the
 * tracker, and the controller's image loader and player controller, then loads the ad map or shows
 * the empty view. The tracker comes from CarouselTrackerFactory through a lazy delegate and is
 * shared with CarouselController. Each load clears existing child views before running
 * CarouselLoader on an IO coroutine. Detaching releases the player and clears the image loader,
 * tracker and base error callbacks.
 */
package com.ai.osmos.ads.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import ads.AdView
import ads.CarouselLoader
import ads.CarouselTrackerFactory
import app.ads.callback.AdEventCallback
import ads.carousel.CarouselController
import com.ai.osmos.core.Config
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class CarouselAdView @JvmOverloads constructor(
    context: Context,
    adData: Map<String, Any>,
    width: Int? = null,
    height: Int? = null,
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    config: Config
) : AdView(context, attrs, config) {

    override val view: View
        get() = this
    /**
     * Exposes the same config passed to AdView as an internal property of this view.
     */
    internal val config: Config = config
    internal val adWidth: Int? = width
    internal val adHeight: Int? = height

    // Tracker is created on first use
    private val persistentAdTracker: AdEventCallback by lazy(CarouselTrackerFactory(context, this))

    /**
     * Building the controller reads persistentAdTracker, so the lazy tracker is actually created
     * during construction. The controller must stay above init, which sets its loaders' callbacks.
     */
    internal val carouselController =
        CarouselController(coroutineScope, persistentAdTracker)

    init {
        // With no callback supplied, nothing is registered on any component.
        errorCallback?.let {
            super.setErrorCallback(it)
            // Apply to components and tracker
            persistentAdTracker.registerErrorCallback(it)
            carouselController.imageLoader.errorCallback = it
            carouselController.playerController.errorCallback = it
        }
        if (adData.isNotEmpty()) {
            loadAd(adData, context)
        } else {
            showEmptyView(context)
        }
    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
        // Children are removed on the calling thread before the background load starts, so content
        // from an earlier load is not left beside the new one.
        super@CarouselAdView.removeAllViews()
        coroutineScope.launch(Dispatchers.IO) {
            CarouselLoader(this@CarouselAdView, adData, context).load()
        }
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity?) {

    }

    /**
     * final keeps subclasses from replacing this cleanup. super runs last, as the View contract
     * requires.
     */
    public final override fun onDetachedFromWindow() {
        carouselController.playerController.safeRelease()
        // Clear the image renderer's error callback
        carouselController.imageLoader.errorCallback = null
        persistentAdTracker.registerErrorCallback(null) // Clear tracker
        super.clearErrorCallback() // Clear base class
        super.onDetachedFromWindow()
    }

}
