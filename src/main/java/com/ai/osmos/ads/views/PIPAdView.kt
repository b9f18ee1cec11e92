/*
 * Shows a picture-in-picture ad as an Android view tied to an Activity, with an optional position
 * held in coordinates. Construction routes an optional error callback to the view, its tracker,
 * the PipAdController and its renderer, then starts loading or shows the empty view. Loading runs
 * PipAdLoadTask on the IO dispatcher. Detaching releases the controller and clears every callback
 * set at construction.
 */
package com.ai.osmos.ads.views

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.View
import ads.AdView
import ads.PipAdLoadTask
import ads.PipTrackerFactory
import ads.carousel.PipAdController
import app.ads.callback.AdEventCallback
import com.ai.osmos.core.Config
import com.ai.osmos.utils.error.ErrorCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@SuppressLint("ViewConstructor")
class PIPAdView @JvmOverloads constructor(
    activity: Activity,
    adData: Map<String, Any>,
    width: Int? = null,
    height: Int? = null,
    internal var coordinates: Coordinates?= Coordinates(0,0),
    attrs: AttributeSet? = null,
    errorCallback: ErrorCallback? = null,
    internal val config: Config
) : AdView(activity, attrs, config) {

    /** The requested size; null takes the PIP's default. */
    internal val adWidth: Int? = width
    internal val adHeight: Int? = height

    /**
     * Created on first use, when adCoordinator is built below, so the factory receives this view
     * while it is still being constructed.
     */
    private val persistentAdTracker: AdEventCallback by lazy(PipTrackerFactory(activity, this))

    internal val adCoordinator = PipAdController(
        coroutineScope, persistentAdTracker
    )

    override val view: View
        get() = this

    init {
        errorCallback?.let {
            setErrorCallback(it)
            persistentAdTracker.registerErrorCallback(it)
            adCoordinator.errorCallback = it
            adCoordinator.renderer.errorCallback = it
        }
        if (adData.isNotEmpty()) {
            // The cast selects the Activity? overload; the Context overload is empty, so calling
            // it would load nothing.
            loadAd(adData, activity as Activity?)
        } else {
            showEmptyView(activity)
        }
    }

    override fun loadAd(adData: Map<String, Any>, activity: Activity?) {
        coroutineScope.launch(Dispatchers.IO) {
            // A null activity ends the coroutine without loading.
            PipAdLoadTask(adData, this@PIPAdView, activity ?: return@launch).run()
        }

    }

    override fun loadAd(adData: Map<String, Any>, context: Context) {
    }

    override fun onDetachedFromWindow() {
        adCoordinator.release()
        adCoordinator.errorCallback = null
        adCoordinator.renderer.errorCallback = null
        persistentAdTracker.registerErrorCallback(null)
        clearErrorCallback()
        super.onDetachedFromWindow()
    }

}
