/*
 * Holds the SDK configuration and hands out the components built from it. The event registrar, ad
 * fetcher and ad renderer are each created lazily on first request and then reused for this
 * instance, while every view-manager call builds a new manager. The companion object keeps one
 * shared instance created by install, together with the application context. Instances built
 * without install get no stored context.
 */
package com.ai.osmos.core

import android.content.Context
import com.ai.osmos.ads.fetcher.AdFetcherSDK
import com.ai.osmos.ads.fetcher.AdFetcherSDKInterface
import com.ai.osmos.ads.renderer.AdRenderer
import com.ai.osmos.ads.renderer.AdRendererInterface
import com.ai.osmos.ads.views.managers.BannerAdViewManager
import com.ai.osmos.ads.views.managers.CarouselAdViewManager
import com.ai.osmos.ads.views.managers.InterstitialAdViewManager
import com.ai.osmos.ads.views.managers.MultiAdCarouselViewManager
import com.ai.osmos.ads.views.managers.PIPAdViewManager
import com.ai.osmos.tracking.events.RegisterEvent
import com.ai.osmos.tracking.events.RegisterEventInterface
import app.log.OsmosLog

class OsmosSDK(internal val config: Config) {

    internal var applicationContext: Context? = null

    init {
        // This runs on every construction, including builder-made instances that are never
        // installed, so the most recently constructed instance decides whether logging is on.
        OsmosLog.enabled = config.debug
    }

    companion object {
        @Volatile
        var sdkInstance: OsmosSDK? = null
            private set

        var applicationContext: Context? = null

        // Creates the shared SDK instance once and keeps the application context
        fun install(context: Context, config: Config) {
            // This check runs without the lock, and @Volatile makes an instance written inside the
            // synchronized block visible to it.
            if (sdkInstance != null) return
            synchronized(this) {
                // Checking again under the lock stops two threads that both passed the first check
                // from creating two instances. Later install calls with another config are
                // ignored.
                if (sdkInstance == null) {
                    // Keeping the application context means an Activity passed in is not retained.
                    val appContext = context.applicationContext
                    applicationContext = appContext
                    sdkInstance = OsmosSDK(config).also { it.applicationContext = appContext }
                }
            }
        }
    }


    /**
     * The default lazy mode is synchronized, so concurrent first calls still create a single
     * registrar.
     */
    private val registerEventInstance: RegisterEvent by lazy { RegisterEvent(config) }
    fun registerEvent(): RegisterEventInterface = registerEventInstance

    private val adFetcherInstance: AdFetcherSDK by lazy { AdFetcherSDK(config) }
    fun adFetcherSDK(): AdFetcherSDKInterface = adFetcherInstance

    private val adRendererInstance: AdRenderer by lazy { AdRenderer(config) }
    fun adRenderer(): AdRendererInterface = adRendererInstance

    /**
     * Each call returns a fresh manager, unlike the lazily created components above.
     */
    fun bannerAdView(): BannerAdViewManager {
        return BannerAdViewManager(config)
    }

    fun interstitialAdView(): InterstitialAdViewManager {
        return InterstitialAdViewManager(config)
    }

    fun carouselAdView(): CarouselAdViewManager {
        return CarouselAdViewManager(config)
    }

    fun multiAdCarouselView(): MultiAdCarouselViewManager {
        return MultiAdCarouselViewManager(config)
    }

    fun pipAdView(): PIPAdViewManager {
        return PIPAdViewManager(config)
    }

    /**
     * The returned builder takes nothing from this instance's config.
     */
    fun builder(context: Context): OsmosSDKBuilder {
        return OsmosSDKBuilder(context)
    }
}
